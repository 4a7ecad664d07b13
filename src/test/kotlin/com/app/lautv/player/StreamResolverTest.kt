package com.app.lautv.player

import com.app.lautv.player.StreamFormat.DASH
import com.app.lautv.player.StreamFormat.HLS
import com.app.lautv.player.StreamFormat.PROGRESSIVE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.StandInServer

class StreamResolverTest {
    private val server = StandInServer().start()

    @After fun stop() = server.shutdown()

    private fun probe(url: String) = StreamResolver.probe(url, emptyMap())

    @Test
    fun urlTextDecidesWithoutARequest() {
        val dead = "http://127.0.0.1:1"
        assertEquals("$dead/a/index.m3u8" to HLS, probe("  $dead/a/index.m3u8 "))
        assertEquals(HLS, probe("$dead/get.php?extension=m3u8").second)
        assertEquals(DASH, probe("$dead/a/manifest.mpd?token=1").second)
        assertEquals(PROGRESSIVE, probe("$dead/live/1.ts").second)
        assertEquals(PROGRESSIVE, probe("$dead/play?output=ts").second)
        assertEquals(PROGRESSIVE, probe("$dead/movie.mkv").second)
        // Unreachable and nothing in the path: keywords only this late tier knows, else HLS.
        assertEquals(PROGRESSIVE, probe("$dead/play?format=ts").second)
        assertEquals("$dead/play" to HLS, probe("$dead/play"))
    }

    @Test
    fun contentTypeThenFirstBytesDecideForPlainAddresses() {
        // /user/pass/id is an Xtream MPEG-TS stream; ?type= makes the stand-in send another Content-Type.
        val ts = server.url("/demo/s3cret/101")
        assertEquals(ts to PROGRESSIVE, probe(ts))
        assertEquals(DASH, probe("$ts?type=application/dash%2Bxml").second) // the header wins over the bytes
        assertEquals(PROGRESSIVE, probe("$ts?type=application/octet-stream").second) // 0x47 sync byte
        assertEquals(DASH, probe(server.url("/dash/manifest")).second) // <MPD
        assertEquals(HLS, probe(server.url("/dash/manifest?type=application/x-mpegURL")).second)
    }

    @Test
    fun matchPagesAreScrapedForTheirStream() {
        // page -> /ajax/chanel/ address -> var urlStream = ".../live.flv", played as HLS.
        assertEquals(server.url("/hls/live.m3u8") to HLS, probe(server.url("/truc-tiep/derby-1")))
    }
}
