/*
 * Animates the OSD channel row to the item before curIdx, clamping at index zero for the first
 * channel.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.lazy.LazyListState

internal class TvOverlayScrollPrevious(
    private val osdRowState: LazyListState,
    private val curIdx: Int
) {
    suspend fun scrollPrevious() {
        val prevIdx = maxOf(0, curIdx - 1)
        osdRowState.animateScrollToItem(prevIdx)
    }
}
