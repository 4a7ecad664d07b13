/*
 * Builds a header set for probing a stream and asks StreamResolver.probe for the final URL and
 * format. It then starts playback on the main thread through ProbedPlaybackOnMain. The User-Agent
 * and Referer come first from explicit headers, then from channel fields, then from fixed
 * defaults. The probe headers serve only the probe, and playback receives the caller's
 * extraHeaders unchanged.
 */
package com.app.lautv.player

import com.app.lautv.data.model.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProbeAndStartPlayback(
    private val extraHeaders: Map<String, String>,
    private val channel: Channel,
    private val player: TVStreamPlayer,
    private val cleanUrl: String,
    private val seekToMs: Long?
) {
    suspend fun run() {
        // Build headers for probing (includes channel-specific UA, Referer, etc.)
        val initialProbeHeaders = mutableMapOf<String, String>()
        val requestedUa = extraHeaders["User-Agent"] ?: extraHeaders["user-agent"] ?: channel.userAgent ?: channel.httpHeaders["User-Agent"]
        // A supplied agent is trimmed and loses one surrounding pair of double quotes and then
        // single quotes, e.g. "\"abc\"" becomes abc.
        initialProbeHeaders["User-Agent"] = if (!requestedUa.isNullOrBlank()) {
            requestedUa.trim().removeSurrounding("\"").removeSurrounding("'")
        } else if (player.isWebStream(cleanUrl)) {
            "Mozilla/5.0 (SMART-TV; LINUX; Tizen 10.0) AppleWebKit/537.36 (KHTML, like Gecko) 130.0.6723.116/10.0 TV Safari/537.36"
        } else {
            "OTT Navigator"
        }
        // referer: explicit headers first, channel only as fallback
        val probeReferer = extraHeaders["Referer"] ?: extraHeaders["referer"] ?: channel.referer ?: channel.httpHeaders["Referer"]
        if (!probeReferer.isNullOrBlank()) {
            initialProbeHeaders["Referer"] = probeReferer
        } else if (cleanUrl.contains("sw.run", ignoreCase = true)) {
            initialProbeHeaders["Referer"] = "https://www.google.com/"
        }
        // The other headers are added after the chosen User-Agent and Referer, which they never
        // replace; for any other key channel.httpHeaders wins over extraHeaders.
        (extraHeaders + channel.httpHeaders).forEach { (k, v) -> initialProbeHeaders.putIfAbsent(k, v) }

        val (resolvedUrl, detectedFormat) = StreamResolver.probe(cleanUrl, initialProbeHeaders)
        withContext(Dispatchers.Main) {
            ProbedPlaybackOnMain(
                player = player,
                detectedFormat = detectedFormat,
                channel = channel,
                resolvedUrl = resolvedUrl,
                extraHeaders = extraHeaders,
                seekToMs = seekToMs
            ).run()
        }
    }
}
