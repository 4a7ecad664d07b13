/*
 * Animates the OSD channel row to the item after curIdx. The index is clamped to the last channel,
 * so scrolling from the end stays put.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.lazy.LazyListState

import com.app.lautv.data.model.Channel

internal class TvOverlayScrollNext(
    private val osdRowState: LazyListState,
    private val allChannels: List<Channel>,
    private val curIdx: Int
) {
    suspend fun scrollNext() {
        val nxtIdx = minOf(allChannels.size - 1, curIdx + 1)
        osdRowState.animateScrollToItem(nxtIdx)
    }
}
