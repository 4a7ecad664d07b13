/*
 * Tests XtreamCodesClient login and live-channel loading against a local panel. It also checks the
 * failures for a wrong password and for an unreachable host. The checks cover address
 * normalisation, the fallback category, the layout of stream URLs, channel ids derived from names,
 * blank logos and the default user agent.
 */
package com.app.lautv.data.xtream

import com.app.lautv.data.model.Category
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.StandInServer

class XtreamCodesClientTest {
    private val server = StandInServer().start()
    private val client = XtreamCodesClient()

    @After fun stop() = server.shutdown()

    @Test
    fun logsInAndLoadsLiveChannels() = runBlocking {
        // The address may come without scheme and with a trailing slash.
        val address = server.baseUrl.removePrefix("http://") + "/"
        val auth = client.authenticate(address, "demo", "s3cret")
        assertTrue(auth.success)
        assertEquals("Active", auth.status)
        // expDate is passed through as the string the panel sends, without conversion.
        assertEquals("1893456000", auth.expDate)
        assertEquals("LauTV stand-in", auth.serverName)

        val (categories, channels) = client.fetchChannels(address, "demo", "s3cret")
        assertEquals(listOf(Category("1", "News"), Category("2", "Sport")), categories)
        assertEquals(listOf("News One", "Sport TV", "Lost Channel"), channels.map { it.name })
        // Unknown category ids fall into the fixed fallback name.
        assertEquals(listOf("News", "Sport", "Tổng quan"), channels.map { it.category })
        val news = channels[0]
        // The stream URL places user, password and stream id in the /live/ path, with an .m3u8
        // extension.
        assertEquals(server.url("/live/demo/s3cret/101.m3u8"), news.streamUrl)
        assertEquals(listOf(news.streamUrl), news.candidateUrls)
        // The id is a name-based UUID of the base URL followed by the stream id, so the same panel
        // and stream always give the same id.
        assertEquals(UUID.nameUUIDFromBytes("${server.baseUrl}101".toByteArray()).toString(), news.id)
        assertEquals("news.one", news.tvgId)
        assertEquals(server.url("/logo/news.png"), news.logoUrl)
        assertNull(channels[1].logoUrl) // blank icon
        assertEquals("IPTVSmartersPro/3.0.0", news.userAgent)
    }

    @Test
    fun wrongPasswordFailsWithTheServersMessage() = runBlocking {
        val auth = client.authenticate(server.baseUrl, "demo", "wrong")
        assertFalse(auth.success)
        assertEquals("Username or password is incorrect", auth.message)
        // Without a login the panel lists nothing.
        assertEquals(emptyList<Any>(), client.fetchChannels(server.baseUrl, "demo", "wrong").second)
    }

    @Test
    fun unreachableServerFailsWithoutThrowing() = runBlocking {
        // The port is read before shutdown, so the login targets a port where nothing is
        // listening.
        val port = server.port
        server.shutdown()
        val auth = client.authenticate("127.0.0.1:$port", "demo", "s3cret")
        assertFalse(auth.success)
        // The connection failure comes back as an unsuccessful result with an error message;
        // nothing is thrown.
        assertTrue(auth.message!!.startsWith("Gagal terhubung"))
    }
}
