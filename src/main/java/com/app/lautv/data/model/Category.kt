/*
 * One channel group of a playlist, as shown in the category chips and the TV sidebar.
 */
package com.app.lautv.data.model

data class Category(
    val id: String,
    val name: String,
    val channelCount: Int = 0
)
