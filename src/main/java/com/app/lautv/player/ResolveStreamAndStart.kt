/*
 * Resolves a stream URL through StalkerClient and then guesses the stream format from the URL
 * text. It starts playback through ResolvedPlaybackOnMain on the main thread. When resolution
 * returns null, the original URL is kept and only the caller's headers are used. Otherwise the
 * resolver's headers are merged over them.
 */
package com.app.lautv.player

import com.app.lautv.data.model.Channel
import com.app.lautv.data.stalker.StalkerClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResolveStreamAndStart(
    private val cleanUrl: String,
    private val extraHeaders: Map<String, String>,
    private val player: TVStreamPlayer,
    private val channel: Channel,
    private val seekToMs: Long?
) {
    suspend fun run() {
        val resolved = StalkerClient().resolveStreamUrl(cleanUrl)
        val resolvedUrl = resolved?.first ?: cleanUrl
        val urlHeaders = resolved?.second ?: emptyMap()
        // The resolver's headers are added last, so they win on a duplicate key.
        val combinedHeaders = extraHeaders.toMutableMap().apply { putAll(urlHeaders) }

        val urlLower = resolvedUrl.lowercase()
        // The checks run in order, so a URL containing both .mpd and .m3u8 is treated as DASH.
        // Anything unmatched is treated as progressive.
        val detectedFormat = when {
            urlLower.contains(".mpd") || urlLower.contains("manifest=mpd") -> StreamFormat.DASH
            urlLower.contains(".m3u8") || urlLower.contains("extension=m3u8") -> StreamFormat.HLS
            urlLower.contains(".ts") || urlLower.contains("extension=ts") || urlLower.contains("output=ts") || urlLower.contains("play/live.php") -> StreamFormat.PROGRESSIVE

            else -> StreamFormat.PROGRESSIVE
        }

        // Switches back to the main thread only for the hand-off to the player.
        withContext(Dispatchers.Main) {
            ResolvedPlaybackOnMain(
                player = player,
                detectedFormat = detectedFormat,
                channel = channel,
                finalUrl = resolvedUrl,
                combinedHeaders = combinedHeaders,
                seekToMs = seekToMs
            ).run()
        }
    }
}
