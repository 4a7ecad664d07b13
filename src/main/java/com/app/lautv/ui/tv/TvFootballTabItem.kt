/*
 * One football sub-tab of the TV sub-tab row: a 32 dp tall pill (16 dp corners) whose width follows
 * its label. Each item is a Pair of the tab's key and label. Focus wins over selection: a focused
 * tab is RedPrimary with a 2 dp RedNeon border, a selected one RedPrimary at 85 % with a 1.5 dp
 * RedNeon border, any other BgElevated with a 1 dp BorderSubtle border. The focused tab is scaled
 * to 1.05 and drawn above its neighbours. A click selects the tab and scrolls the grid to its top.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TvFootballTabItem(
    private val items: List<Pair<String, String>>,
    private val selectedFootballSubTab: MutableState<String>,
    private val scope: CoroutineScope,
    private val channelGridState: LazyGridState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val (tabKey, tabLabel) = items[index]
        val isSelected = selectedFootballSubTab.value == tabKey
        val isFocused = remember { mutableStateOf(false) }
        val containerColor = when {
            isFocused.value -> RedPrimary
            isSelected -> RedPrimary.copy(alpha = 0.85f)
            else -> BgElevated
        }
        val border = when {
            isFocused.value -> BorderStroke(2.dp, RedNeon)
            !isSelected -> BorderStroke(1.dp, BorderSubtle)
            else -> BorderStroke(1.5.dp, RedNeon)
        }
        val onClick: () -> Unit = remember(selectedFootballSubTab, tabKey, scope, channelGridState) {
            {
                selectedFootballSubTab.value = tabKey
                scope.launch { scrollChannelGridToTop(channelGridState) }
            }
        }
        Surface(
            onClick = onClick,
            modifier = Modifier
                .height(32.dp)
                .zIndex(if (isFocused.value) 10f else 0f)
                .scale(if (isFocused.value) 1.05f else 1f)
                .onFocusChanged(FocusFlagUpdater(isFocused)),
            shape = RoundedCornerShape(16.dp),
            color = containerColor,
            border = border
        ) {
            Box(Modifier.fillMaxHeight().padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                Text(
                    tabLabel,
                    color = if (isFocused.value || isSelected) Color.White else TextSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}
