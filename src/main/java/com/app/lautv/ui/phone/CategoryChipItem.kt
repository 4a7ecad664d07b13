/*
 * Draws one category filter chip for each lazy row index. Each chip reads the shared selection
 * state to pick its colors and border, and hands clicks to CategoryClickAction along with the
 * coroutine scope and the channel list state. A chip counts as selected when its category id
 * equals the stored value, so every chip with a matching id is highlighted.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.app.lautv.data.model.Category
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

/**
 * Renders a single category [FilterChip] in the category row of the phone main
 * screen. Holds the remembered click handler, the labelled content, and the
 * selected/unselected color set and border.
 */
internal class CategoryChipItem(
    private val items: List<Category>,
    private val selectedCategory: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val channelListState: LazyListState,
    private val isLiveFootballLoading: State<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val category = items[index]
        // Reading selectedCategory.value during composition subscribes this chip to selection
        // changes, so choosing another category recomposes it.
        val isSelected = selectedCategory.value == category.id
        // The category is one of the keys, so a different item at this index gets a fresh handler;
        // otherwise the same instance is reused across recompositions.
        val onClick = remember(selectedCategory, category, coroutineScope, channelListState) {
            CategoryClickAction(category, coroutineScope, selectedCategory, channelListState)
        }
        // The label receives the selection flag and the live-football loading State.
        val label: @Composable () -> Unit = { CategoryLabel(category, isSelected, isLiveFootballLoading).invoke() }
        val colors = FilterChipDefaults.filterChipColors(
            containerColor = BgElevated,
            labelColor = TextSecondary,
            selectedContainerColor = RedPrimary,
            selectedLabelColor = Color.White,
        )
        // The border is RedNeon when selected and BorderSubtle otherwise, matching the container
        // color swap in the chip colors.
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = label,
            colors = colors,
            border = BorderStroke(
                1.dp,
                if (isSelected) RedNeon else BorderSubtle
            )
        )
    }
}
