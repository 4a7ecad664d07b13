package com.app.lautv.data.stalker

import com.app.lautv.data.model.Category
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class StalkerClientTest {
    private val server = StandInServer().start()
    private val client = StalkerClient()
    /**
     * A getter, so the expected load.php URL is built from the running server each time it is
     * read.
     */
    private val endpoint get() = server.url("/server/load.php")

    @After fun stop() = server.shutdown()

    @Test
    fun authenticatesLoadsChannelsAndResolvesLinks() = runBlocking {
        // "/c/" portal addresses and MACs without separators are normalised.
        val auth = client.authenticate(server.url("/c/"), "001a79000001")
        assertTrue(auth.message, auth.success)
        // The endpoint is the load.php URL that answered, here the first path tried.
        assertEquals(endpoint, auth.endpoint)
        assertEquals("Stand-in STB", auth.accountName)
        assertEquals("2030-12-31 23:59:59", auth.expires)

        // The same portal, given without a trailing slash and with a colon-separated MAC, leads to
        // the same account's channels.
        val (categories, channels) = client.fetchChannels(server.url("/c"), "00:1A:79:00:00:01")
        assertEquals(listOf(Category("1", "News"), Category("2", "Sport")), categories)
        assertEquals(listOf("Portal News", "Portal Sport", "Portal Misc"), channels.map { it.name })
        // Portal Misc has no known category id, so it gets the fixed fallback name.
        assertEquals(listOf("News", "Sport", "Tổng quan"), channels.map { it.category })
        val (news, sport) = channels
        assertTrue(news.streamUrl.startsWith("stalker://stream?endpoint="))
        assertEquals(news.streamUrl, news.candidateUrls.first())
        assertEquals("news.one", news.tvgId)
        // A direct http command is kept as a second candidate.
        assertEquals(listOf(sport.streamUrl, server.url("/hls/live.m3u8")), sport.candidateUrls)
        // The token from authenticate is carried in each channel's Cookie header.
        assertTrue(news.httpHeaders.getValue("Cookie").contains("token=${auth.token}"))

        // create_link turns the portal command into this server's stream, with MAG playback headers.
        val (url, headers) = client.resolveStreamUrl(news.streamUrl)!!
        assertEquals(server.url("/hls/live.m3u8"), url)
        assertEquals(StalkerClient.MAG_USER_AGENT, headers["User-Agent"])
        assertTrue(headers.getValue("Cookie").startsWith("mac=00:1A:79:00:00:01;"))
        // The create_link request carried the channel's command exactly as the portal listed it.
        assertTrue(server.requests.any { it.requestUrl!!.queryParameter("cmd") == "ffmpeg http://localhost/ch/11" })
    }

    @Test
    fun channelsLoadFromThePortalPathThatAnswered() = runBlocking {
        // Replacing the first path's answer with plain text makes the client move on to the next
        // path.
        server.put("/server/load.php", "Not a portal")
        val auth = client.authenticate(server.url("/c/"), "00:1A:79:00:00:01")
        assertEquals(server.url("/stalker_portal/server/load.php"), auth.endpoint)
        // fetchChannels also reaches the three channels through that fallback path.
        assertEquals(3, client.fetchChannels(server.url("/c/"), "00:1A:79:00:00:01").second.size)
    }

    @Test
    fun invalidMacIsRefusedBeforeAnyRequest() = runBlocking {
        // Five groups instead of six: the MAC is refused before any request, so the server has
        // recorded nothing.
        val auth = client.authenticate(server.url("/c/"), "00:1A:79:00:01")
        assertFalse(auth.success)
        assertTrue(auth.message!!.startsWith("Format MAC Address tidak valid"))
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun unknownMacGetsNoTokenOnAnyPortalPath() = runBlocking {
        val auth = client.authenticate(server.url("/c/"), "00:1A:79:FF:FF:FF")
        assertFalse(auth.success)
        assertTrue(auth.message!!.startsWith("Handshake gagal"))
        // An unknown MAC gets no token, and the client tries these three paths in this order
        // before failing.
        assertEquals(listOf("/server/load.php", "/stalker_portal/server/load.php", "/load.php"),
            server.requests.map { it.requestUrl!!.encodedPath })
        // Without a token, fetchChannels returns an empty channel list instead of throwing.
        assertEquals(emptyList<Any>(), client.fetchChannels(server.url("/c/"), "00:1A:79:FF:FF:FF").second)
    }
}
