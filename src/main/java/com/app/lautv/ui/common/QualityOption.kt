/*
 * Holds one selectable quality choice, with an optional maximum height.
 */
package com.app.lautv.ui.common

data class QualityOption(
    val id: String,
    val label: String,
    val desc: String,
    val maxHeight: Int?
)
