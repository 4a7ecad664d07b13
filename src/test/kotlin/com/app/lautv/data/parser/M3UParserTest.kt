package com.app.lautv.data.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3UParserTest {
    private val playlist = """
        #EXTM3U
        http://e.example/news_one/index.m3u8
        #EXTINF:-1 tvg-id="vtv1.vn" tvg-name="VTV1" tvg-logo="http://logo.example/vtv1.png" group-title="Vietnam TV",VTV1 HD
        #EXTVLCOPT:http-user-agent=Foo Player/1.0
        #EXTVLCOPT:http-referrer=http://ref.example/
        http://a.example/vtv1/index.m3u8
        http://b.example/vtv1/index.m3u8
        #===== SPORTS =====#
        #EXTINF:-1 tvg-id="kplus",K+ Sport
        #EXTHTTP:{"Cookie":"sid=1","User-Agent":"Json UA"}
        #KODIPROP:inputstream.adaptive.manifest_type=MPD
        #KODIPROP:inputstream.adaptive.license_type=clearkey
        #KODIPROP:inputstream.adaptive.license_key=k1|X-Auth=abc
        #KODIPROP:inputstream.adaptive.license_key=k2
        https://c.example/kplus/cenc.mpd
        #EXTINF:-1,Pipe Channel
        http://d.example/live/pipe.m3u8|User-Agent=Pipe UA&Referer=http://pipe.example/
        #EXTINF:-1,Pipe Channel
        http://d.example/live/pipe.m3u8|User-Agent=Pipe UA&Referer=http://pipe.example/
        #===== MOVIES =====#
        #EXTINF:-1,Kodi Headers
        #KODIPROP:inputstream.adaptive.stream_headers=User-Agent=Kodi UA&Referer=http://kodi.example/
        http://k.example/live/kodi.m3u8
    """.trimIndent()

    @Test
    fun parsesEveryKindOfEntry() {
        val channels = M3UParser.parse(playlist)
        val (bare, vtv1, kplus, pipe, pipeAgain) = channels
        assertEquals(listOf("News One", "VTV1 HD", "K+ Sport", "Pipe Channel", "Pipe Channel", "Kodi Headers"), channels.map { it.name })

        // A bare URL is named from its folder (index is a generic file name) in the default category.
        assertEquals("Vietnam", bare.category)
        assertEquals(listOf("http://e.example/news_one/index.m3u8"), bare.candidateUrls)

        // #EXTINF attributes and #EXTVLCOPT lines; every URL up to the next directive is a candidate.
        assertEquals("Vietnam TV", vtv1.category)
        assertEquals("vtv1.vn", vtv1.tvgId)
        assertEquals("http://logo.example/vtv1.png", vtv1.logoUrl)
        assertEquals("http://a.example/vtv1/index.m3u8", vtv1.streamUrl)
        assertEquals(listOf("http://a.example/vtv1/index.m3u8", "http://b.example/vtv1/index.m3u8"), vtv1.candidateUrls)
        assertEquals("Foo Player/1.0", vtv1.userAgent)
        assertEquals("http://ref.example/", vtv1.referer)
        assertEquals(mapOf("User-Agent" to "Foo Player/1.0", "Referer" to "http://ref.example/"), vtv1.httpHeaders)
        assertNull(vtv1.drmLicenseType)

        // The section marker names the category of entries without group-title; #EXTHTTP and #KODIPROP.
        assertEquals("SPORTS", kplus.category)
        assertEquals(mapOf("Cookie" to "sid=1", "User-Agent" to "Json UA"), kplus.httpHeaders)
        assertEquals("Json UA", kplus.userAgent)
        assertEquals("mpd", kplus.manifestType)
        assertEquals("clearkey", kplus.drmLicenseType)
        assertEquals("k1,k2", kplus.drmLicenseKey)
        assertEquals(mapOf("X-Auth" to "abc"), kplus.drmLicenseHeaders)

        // Pipe options become headers and leave the URL.
        assertEquals("SPORTS", pipe.category)
        assertEquals("http://d.example/live/pipe.m3u8", pipe.streamUrl)
        assertEquals("Pipe UA", pipe.userAgent)
        assertEquals("http://pipe.example/", pipe.referer)
        assertEquals(mapOf("User-Agent" to "Pipe UA", "Referer" to "http://pipe.example/"), pipe.httpHeaders)

        // A section marker after an entry's URLs starts the next section; #KODIPROP stream headers.
        assertEquals("SPORTS", pipeAgain.category)
        val kodi = channels[5]
        assertEquals("MOVIES", kodi.category)
        assertEquals("Kodi UA", kodi.userAgent)
        assertEquals(mapOf("User-Agent" to "Kodi UA", "Referer" to "http://kodi.example/"), kodi.httpHeaders)

        // A repeated entry keeps its own id: the shared one plus "-" and the channel count so far.
        assertEquals(pipe.id + "-4", pipeAgain.id)
        assertEquals(6, channels.map { it.id }.distinct().size)
        // Ids are stable across parses.
        assertEquals(channels.map { it.id }, M3UParser.parse(playlist).map { it.id })
    }

    @Test
    fun dropsPlaceholdersMergesUrlLessEntriesAndSkipsOtherSchemes() {
        val channels = M3UParser.parse("""
            #EXTINF:-1,(mẫu)
            http://x.example/sample.m3u8
            #EXTINF:-1,No Url
            #EXTVLCOPT:http-user-agent=Lost
            ftp://x.example/file.ts
            #EXTINF:-1 tvg-name="Other",playlist.m3u8
            rtmp://x.example/live/stream
            #EXTINF:-1 tvg-name="Real Name",playlist.m3u8
            http://x.example/real/playlist.m3u8
        """.trimIndent())
        // "(mẫu)" is dropped; the second #EXTINF joins the open, URL-less entry and keeps its good
        // title over a file name; a file-name title gives way to tvg-name.
        assertEquals(listOf("No Url", "Real Name"), channels.map { it.name })
        assertEquals(listOf("rtmp://x.example/live/stream"), channels[0].candidateUrls)
        assertEquals("Lost", channels[0].userAgent)
        assertNull(channels[1].userAgent)
    }
}
