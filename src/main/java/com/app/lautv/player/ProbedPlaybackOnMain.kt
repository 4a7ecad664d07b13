/*
 * Records the probed format on the player and starts the probed URL through playPreparedSource
 * with the given headers. ProbeAndStartPlayback runs it inside Dispatchers.Main.
 */
package com.app.lautv.player

import com.app.lautv.data.model.Channel

class ProbedPlaybackOnMain(
    private val player: TVStreamPlayer,
    private val detectedFormat: StreamFormat,
    private val channel: Channel,
    private val resolvedUrl: String,
    private val extraHeaders: Map<String, String>,
    private val seekToMs: Long?
) {
    suspend fun run() {
        player.currentFormat = detectedFormat
        player.playPreparedSource(channel, resolvedUrl, detectedFormat, extraHeaders, seekToMs)
    }
}
