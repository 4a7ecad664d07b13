/*
 * Selects the clicked football sub-tab and scrolls the channel list to its top.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FootballSubTabClickAction(private val subId: String, private val scope: CoroutineScope, private val selectedFootballSubTab: MutableState<String>, private val channelListState: LazyListState) : () -> Unit {
    override fun invoke() {
        // There is no already-selected check here, so tapping the current sub-tab again still
        // scrolls to the top.
        selectedFootballSubTab.value = subId
        scope.launch { ScrollFootballChannelListToTop(channelListState).invoke() }
    }
}
