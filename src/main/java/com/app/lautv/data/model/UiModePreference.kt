/*
 * Which layout the app shows: decided by the device (AUTO), or fixed to the TV or phone layout.
 */
package com.app.lautv.data.model

enum class UiModePreference { AUTO, TV, PHONE }
