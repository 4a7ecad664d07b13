/*
 * Instantly scrolls the channel list to its first item after a football sub-tab change.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.lazy.LazyListState

class ScrollFootballChannelListToTop(private val channelListState: LazyListState) {
    suspend operator fun invoke() {
        channelListState.scrollToItem(0)
    }
}
