/*
 * Jumps the channel list to its first item instantly, from a coroutine.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.lazy.LazyListState

class ScrollChannelListToTop(private val channelListState: LazyListState) {
    suspend operator fun invoke() {
        channelListState.scrollToItem(0)
    }
}
