/*
 * Renders a category tab label as the name plus a channel count in parentheses, bold when
 * selected.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.app.lautv.data.model.Category

class CategoryLabel(private val cat: Category, private val isSelected: Boolean, private val isLiveFootballLoading: State<Boolean>) {
    @Composable
    fun invoke() {
        // Only LIVE_FOOTBALL shows the loading suffix, and only while it is loading and has zero
        // channels. A count of 3 still shows " (3)" during loading.
        val suffix = if (cat.id == "LIVE_FOOTBALL" && isLiveFootballLoading.value && cat.channelCount == 0) " (Memuat...)" else " (${cat.channelCount})"
        Text(
            text = cat.name + suffix,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
