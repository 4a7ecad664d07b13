/*
 * After an optional wait, restarts the current channel unless none is set or the user paused it.
 * Live playback restarts without a position; other streams resume at the player's position,
 * clamped at zero.
 */
package com.app.lautv.player

import kotlinx.coroutines.delay

class ReconnectActiveStreamAction(
    private val delayMs: Long,
    private val player: TVStreamPlayer
) {
    suspend fun run() {
        if (delayMs > 0) delay(delayMs)
        val channel = player._currentChannel.value ?: return
        if (player._isUserPaused.value) return

        val resumePositionMs = if (player.isLivePlayback()) {
            null
        } else {
            player.exoPlayer?.currentPosition?.coerceAtLeast(0L)
        }
        player._isBuffering.value = true
        // Falls back to streamUrl when currentCandidateIndex is out of range, e.g. index 2 with
        // only two candidate URLs.
        val url = channel.candidateUrls.getOrNull(player.currentCandidateIndex) ?: channel.streamUrl
        player.startPlayback(
            channel,
            url,
            true,
            resumePositionMs
        )
    }
}
