/*
 * The app's one Media3 ExoPlayer and the state the screens observe: the playing channel, buffering,
 * a user pause, the resize mode and the quality cap. startPlayback resolves stalker:// addresses
 * through ResolveStreamAndStart and probes every other address through ProbeAndStartPlayback;
 * both end in playPreparedSource on the main thread. A playback error moves on to the channel's
 * next candidate URL, and once none is left ReconnectActiveStreamAction retries after a pause.
 */
package com.app.lautv.player

import android.content.Context
import android.util.Base64
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import com.app.lautv.data.model.Channel
import com.app.lautv.ui.common.QualityOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
class TVStreamPlayer(private val context: Context) {
    companion object {
        private const val RECONNECT_DELAY_MS = 3_000L
        private const val DEFAULT_USER_AGENT = "OTT Navigator"
        private val RESIZE_MODES = listOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        )
        private val MEDIA_EXTENSIONS = listOf("m3u8", "mpd", "ts", "mp4", "m4v", "mov", "mkv", "webm", "flv", "avi", "aac", "mp3")
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var startJob: Job? = null
    private var reconnectJob: Job? = null

    var exoPlayer: ExoPlayer? = null
        private set

    val _currentChannel = MutableStateFlow<Channel?>(null)
    val currentChannel: StateFlow<Channel?> = _currentChannel.asStateFlow()
    val _isUserPaused = MutableStateFlow(false)
    val _isBuffering = MutableStateFlow(false)
    val isBuffering: StateFlow<Boolean> = _isBuffering.asStateFlow()
    private val _resizeMode = MutableStateFlow(RESIZE_MODES[0])
    /** An AspectRatioFrameLayout resize mode for the video view. */
    val resizeMode: StateFlow<Int> = _resizeMode.asStateFlow()
    private val _quality = MutableStateFlow<QualityOption?>(null)
    val quality: StateFlow<QualityOption?> = _quality.asStateFlow()

    /** Index into the current channel's candidateUrls of the address being played. */
    var currentCandidateIndex = 0
    var currentFormat: StreamFormat? = null

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            _isBuffering.value = playbackState == Player.STATE_BUFFERING
        }

        override fun onPlayerError(error: PlaybackException) {
            val channel = _currentChannel.value ?: return
            if (currentCandidateIndex + 1 < channel.candidateUrls.size) {
                currentCandidateIndex++
                startPlayback(channel, channel.candidateUrls[currentCandidateIndex], true, null)
            } else {
                reconnectJob?.cancel()
                reconnectJob = scope.launch { ReconnectActiveStreamAction(RECONNECT_DELAY_MS, this@TVStreamPlayer).run() }
            }
        }
    }

    private fun player(): ExoPlayer = exoPlayer ?: ExoPlayer.Builder(context).build().also {
        it.addListener(listener)
        exoPlayer = it
        applyQuality()
    }

    fun isLivePlayback(): Boolean {
        val p = exoPlayer ?: return true
        return p.isCurrentMediaItemLive || p.duration == C.TIME_UNSET
    }

    /** True for an http(s) address that names no media file, such as a web page that embeds one. */
    fun isWebStream(url: String): Boolean {
        val lower = url.trim().lowercase()
        val ext = lower.substringBefore("?").substringBefore("#").substringAfterLast("/").substringAfterLast(".", "")
        return lower.startsWith("http") && ext !in MEDIA_EXTENSIONS
    }

    fun playChannel(channel: Channel) {
        currentCandidateIndex = 0
        _currentChannel.value = channel
        _isUserPaused.value = false
        startPlayback(channel, channel.candidateUrls.firstOrNull() ?: channel.streamUrl, false, null)
    }

    /** Picks another of the playing channel's candidate URLs. */
    fun playCandidate(index: Int) {
        val channel = _currentChannel.value ?: return
        val url = channel.candidateUrls.getOrNull(index) ?: return
        currentCandidateIndex = index
        startPlayback(channel, url, false, null)
    }

    fun startPlayback(channel: Channel, url: String, isReconnect: Boolean, seekToMs: Long?) {
        startJob?.cancel()
        if (!isReconnect) reconnectJob?.cancel()
        _isBuffering.value = true
        val cleanUrl = url.trim()
        startJob = scope.launch(Dispatchers.IO) {
            if (cleanUrl.startsWith("stalker://")) {
                ResolveStreamAndStart(cleanUrl, emptyMap(), this@TVStreamPlayer, channel, seekToMs).run()
            } else {
                ProbeAndStartPlayback(emptyMap(), channel, this@TVStreamPlayer, cleanUrl, seekToMs).run()
            }
        }
    }

    /** Plays url as format with the headers and the channel's own User-Agent, Referer, headers and DRM. */
    fun playPreparedSource(channel: Channel, url: String, format: StreamFormat, headers: Map<String, String>, seekToMs: Long?) {
        val requestHeaders = LinkedHashMap(channel.httpHeaders)
        channel.referer?.takeIf { it.isNotBlank() }?.let { requestHeaders["Referer"] = it }
        requestHeaders.putAll(headers)
        val userAgent = requestHeaders.remove("User-Agent") ?: requestHeaders.remove("user-agent")
            ?: channel.userAgent ?: DEFAULT_USER_AGENT
        val dataSource = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setDefaultRequestProperties(requestHeaders)
            .setAllowCrossProtocolRedirects(true)
        val factory: MediaSource.Factory = when (format) {
            StreamFormat.HLS -> HlsMediaSource.Factory(dataSource)
            StreamFormat.DASH -> DashMediaSource.Factory(dataSource)
            StreamFormat.PROGRESSIVE -> ProgressiveMediaSource.Factory(dataSource)
        }
        val item = MediaItem.Builder().setUri(url)
        val licenseKey = channel.drmLicenseKey?.trim().orEmpty()
        val type = channel.drmLicenseType?.lowercase().orEmpty()
        if (licenseKey.isNotEmpty() && "clearkey" in type && !licenseKey.startsWith("http")) {
            val manager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(LocalMediaDrmCallback(clearKeyJson(licenseKey).toByteArray()))
            factory.setDrmSessionManagerProvider { manager }
        } else if (licenseKey.isNotEmpty()) {
            val uuid = if ("clearkey" in type) C.CLEARKEY_UUID else C.WIDEVINE_UUID
            item.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(uuid)
                    .setLicenseUri(licenseKey)
                    .setLicenseRequestHeaders(channel.drmLicenseHeaders)
                    .build()
            )
        }
        val p = player()
        p.setMediaSource(factory.createMediaSource(item.build()))
        p.prepare()
        seekToMs?.let { p.seekTo(it) }
        p.playWhenReady = !_isUserPaused.value
    }

    /** ClearKey keys given as kid:key pairs (hex), comma separated, as the JSON a license answer holds. */
    private fun clearKeyJson(keys: String): String = keys.split(",").filter { ":" in it }.joinToString(
        prefix = "{\"keys\":[", postfix = "],\"type\":\"temporary\"}"
    ) {
        val (kid, key) = it.trim().split(":", limit = 2)
        "{\"kty\":\"oct\",\"kid\":\"${base64Url(kid)}\",\"k\":\"${base64Url(key)}\"}"
    }

    private fun base64Url(hex: String): String {
        val bytes = hex.trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun cycleAspectRatio() {
        _resizeMode.value = RESIZE_MODES[(RESIZE_MODES.indexOf(_resizeMode.value) + 1) % RESIZE_MODES.size]
    }

    /** Caps the video height at option.maxHeight; null means no cap. */
    fun setQuality(option: QualityOption) {
        _quality.value = option
        applyQuality()
    }

    private fun applyQuality() {
        val p = exoPlayer ?: return
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setMaxVideoSize(Int.MAX_VALUE, _quality.value?.maxHeight ?: Int.MAX_VALUE)
            .build()
    }

    fun stopPlayback() {
        startJob?.cancel()
        reconnectJob?.cancel()
        exoPlayer?.stop()
        exoPlayer?.clearMediaItems()
        _currentChannel.value = null
        _isBuffering.value = false
    }

    fun release() {
        stopPlayback()
        exoPlayer?.release()
        exoPlayer = null
        scope.cancel()
    }
}
