/*
 * Jumps the channel grid to its first item without animation and suspends until the jump is
 * applied.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollChannelGridToTop(channelGridState: LazyGridState) {
    channelGridState.scrollToItem(0)
}
