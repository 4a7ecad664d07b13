package com.app.lautv.player

import android.media.MediaFormat
import android.os.Looper
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import com.app.lautv.data.model.Channel
import com.app.lautv.data.stalker.StalkerClient
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class TVStreamPlayerTest {
    private val server = StandInServer().start()
    private val player = TVStreamPlayer(ApplicationProvider.getApplicationContext())

    @Before fun registerAacDecoder() {
        val aac = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_AAC) }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.aac.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build())
        // The fake decoder only copies each input buffer to its output, which is enough for an AAC
        // decoder to be found without a real codec.
        ShadowMediaCodec.addDecoder("fake.aac.decoder", ShadowMediaCodec.CodecConfig(1024, 4096) { input, output -> output.put(input) })
    }

    @After fun stop() {
        player.release()
        server.shutdown()
    }

    private fun awaitReady() {
        val end = System.currentTimeMillis() + 20_000
        // The main looper is paused under Robolectric, so player callbacks run only when it is
        // idled. Each pass advances it 10 ms, until READY or until 20 s of wall-clock time have
        // passed.
        while (player.exoPlayer?.playbackState != Player.STATE_READY && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        assertEquals(Player.STATE_READY, player.exoPlayer?.playbackState)
    }

    @Test
    fun playsAnHlsChannelWithItsUserAgentAndReferer() {
        val channel = Channel("1", "News", server.url("/hls/live.m3u8"), userAgent = "LauTest/1.0", referer = "http://ref.example/")
        player.playChannel(channel)
        awaitReady()
        assertEquals(channel, player.currentChannel.value)
        val request = server.requests.first { it.path == "/hls/live.m3u8" }
        assertEquals("LauTest/1.0", request.getHeader("User-Agent"))
        assertEquals("http://ref.example/", request.getHeader("Referer"))

        player.stopPlayback()
        assertNull(player.currentChannel.value)
        assertEquals(Player.STATE_IDLE, player.exoPlayer?.playbackState)
        player.release()
        assertNull(player.exoPlayer)
    }

    @Test
    fun aFailingCandidateMovesOnToTheNext() {
        val urls = listOf(server.url("/hls/missing.m3u8"), server.url("/hls/live.m3u8"))
        player.playChannel(Channel("2", "Sport", urls[0], candidateUrls = urls))
        awaitReady()
        assertEquals(1, player.currentCandidateIndex)
    }

    @Test
    fun aStalkerChannelPlaysTheLinkThePortalCreates() {
        val channel = runBlocking { StalkerClient().fetchChannels(server.url("/c/"), "00:1A:79:00:00:01") }.second.first()
        player.playChannel(channel)
        awaitReady()
        assertEquals(1, server.requests.count { it.requestUrl!!.queryParameter("action") == "create_link" })
        assertEquals(StalkerClient.MAG_USER_AGENT, server.requests.last { it.path == "/hls/live.m3u8" }.getHeader("User-Agent"))
    }
}
