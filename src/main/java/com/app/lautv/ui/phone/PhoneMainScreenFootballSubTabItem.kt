/*
 * Renders one football sub-tab as a Material 3 filter chip in a lazy list, taking its value and
 * label from the pair at the given index. The chip counts as selected when the shared mutable
 * state holds that pair's value. Clicking delegates to FootballSubTabClickAction, which
 * is handed the same state, coroutine scope and channel list state.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.PhoneMainScreenFootballSubTabItem(
    index: Int,
    items: List<Pair<String, String>>,
    selectedFootballSubTab: MutableState<String>,
    scope: CoroutineScope,
    channelListState: LazyListState,
) {
    val (value, label) = items[index]
    val selected = selectedFootballSubTab.value == value
    // The click handler is remembered against its four inputs, so the same object is reused across
    // recompositions until one of them changes.
    val onClick = remember(selectedFootballSubTab, value, scope, channelListState) {
        FootballSubTabClickAction(
            value,
            scope,
            selectedFootballSubTab,
            channelListState
        )
    }
    // A selected chip gets a 1 dp neon border and a red container at 85% alpha. An unselected chip
    // gets a 0.5 dp subtle border on the elevated background.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { FootballSubTabLabel(label, selected).invoke() },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = BgElevated,
            labelColor = TextSecondary,
            selectedContainerColor = RedPrimary.copy(alpha = 0.85f),
            selectedLabelColor = Color.White
        ),
        border = BorderStroke(
            width = if (selected) 1.dp else 0.5.dp,
            color = if (selected) RedNeon else BorderSubtle
        )
    )
}
