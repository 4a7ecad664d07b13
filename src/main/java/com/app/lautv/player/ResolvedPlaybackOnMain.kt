/*
 * Records the resolved format on the player and starts the resolved URL with the merged headers
 * through playPreparedSource; ResolveStreamAndStart runs it inside Dispatchers.Main.
 */
package com.app.lautv.player

import com.app.lautv.data.model.Channel

class ResolvedPlaybackOnMain(
    private val player: TVStreamPlayer,
    private val detectedFormat: StreamFormat,
    private val channel: Channel,
    private val finalUrl: String,
    private val combinedHeaders: Map<String, String>,
    private val seekToMs: Long?
) {
    suspend fun run() {
        player.currentFormat = detectedFormat
        player.playPreparedSource(channel, finalUrl, detectedFormat, combinedHeaders, seekToMs)
    }
}
