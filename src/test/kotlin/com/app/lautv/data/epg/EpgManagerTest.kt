/*
 * Tests EpgManager's XMLTV handling with guides served by a local server. It covers plain and
 * gzipped imports, now/next and daily lookups, and matching playlist channels to guide ids. It
 * also covers custom URLs, rejected guides that must not replace the one in use, and the order
 * between the start-up load and a guide the user picks. The shared manager is lazy, so it is built
 * only on first use, after the server is running.
 */
package com.app.lautv.data.epg

import androidx.test.core.app.ApplicationProvider
import com.app.lautv.data.model.Channel
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class EpgManagerTest {
    private val server = StandInServer().start()
    // Its own start-up load of the built-in URLs is sent to the stand-in too (and finds nothing).
    private val epg by lazy { EpgManager(ApplicationProvider.getApplicationContext(), server.client()) }

    @After fun stop() = server.shutdown()

    /**
     * Reads the path from the test server through java.net.URL rather than the manager's client,
     * so only importLocalFile's own handling of the stream is exercised.
     */
    private fun guide(path: String) = URL(server.url(path)).openStream()
    /**
     * Builds a channel whose id and name are both the given name, with a fixed stream URL and News
     * as the default category, so only tvgId, name and category vary between cases.
     */
    private fun channel(name: String, tvgId: String? = null, category: String = "News") =
        Channel(id = name, name = name, streamUrl = "http://127.0.0.1/x.m3u8", tvgId = tvgId, category = category)

    @Test
    fun importsXmltvAndAnswersNowNextAndToday() = runBlocking {
        // 8 programmes, one without a title: 7 kept, on 3 channels.
        assertEquals(7, epg.importLocalFile(guide("/epg/guide.xml"), "guide.xml").getOrThrow())
        assertEquals(3, epg.channelCount.value)
        assertEquals(EpgSourceType.LOCAL_FILE, epg.sourceType.value)
        assertEquals("guide.xml", epg.sourceName.value)

        // The name here matches nothing in the guide, so the tvgId alone selects the guide
        // channel.
        val news = channel("Anything", tvgId = "NEWS.ONE")
        assertEquals("Midday News", epg.getCurrentProgram(news)!!.title)
        assertEquals("Evening News", epg.getNextProgram(news)!!.title)
        // Today: from six hours back to a day ahead.
        assertEquals(listOf("Morning News", "Midday News", "Evening News"), epg.getDailySchedule(news).map { it.title })
        // Nothing on now: the upcoming programme stands in for the current one.
        val sport = channel("Sport TV")
        assertEquals("Match Preview", epg.getCurrentProgram(sport)!!.title)
        assertEquals("Match Preview", epg.getNextProgram(sport)!!.title)
    }

    @Test
    fun matchesChannelsByTvgIdThenByName() = runBlocking {
        // The gzipped copy yields the same 7 programmes as the plain file.
        assertEquals(7, epg.importLocalFile(guide("/epg/guide.xml.gz"), "guide.xml.gz").getOrThrow())
        // Matching ignores case: the tvgId News.One finds the guide id news.one.
        assertEquals("news.one", epg.findEpgChannelId(channel("x", tvgId = "News.One")))
        assertEquals("vtv1.api", epg.findEpgChannelId(channel("x", tvgId = "vtv1"))) // "id." prefix
        assertEquals("sport.tv", epg.findEpgChannelId(channel("sport tv")))
        assertEquals("vtv1.api", epg.findEpgChannelId(channel("VTV1 FHD (backup)"))) // cleaned name
        assertNull(epg.findEpgChannelId(channel("Cartoon Planet")))
        assertNull(epg.findEpgChannelId(channel("Кино"))) // a name that cleans to nothing
        // A channel in the ⚽ LIVE category gets no match, even with an exact tvgId and name.
        assertNull(epg.findEpgChannelId(channel("Sport TV", tvgId = "sport.tv", category = "⚽ LIVE")))
        assertEquals(emptyList<Any>(), epg.getDailySchedule(channel("Cartoon Planet")))
    }

    @Test
    fun setsACustomUrlAndRefusesBadInput() = runBlocking {
        // The leading space is removed before the URL is stored, as the following customUrl
        // assertion shows.
        assertEquals(7, epg.setCustomUrl(" " + server.url("/epg/guide.xml.gz")).getOrThrow())
        assertEquals(EpgSourceType.CUSTOM_URL, epg.sourceType.value)
        assertEquals(server.url("/epg/guide.xml.gz"), epg.customUrl.value)

        val tooSmall = epg.importLocalFile("<tv></tv>".byteInputStream(), "tiny.xml")
        assertEquals("File terlalu kecil atau kosong", tooSmall.exceptionOrNull()?.message)
        assertEquals(7, epg.programCount.value) // the guide in use is kept

        // Each failed custom URL leaves customUrl at the last URL that loaded.
        assertTrue(epg.setCustomUrl(server.url("/epg/missing.xml")).isFailure)
        // The 200 spaces make the body larger than tiny.xml, so this guide gets past the size
        // check and fails later, for having no programmes.
        server.put("/epg/empty.xml", "<?xml version=\"1.0\"?>\n<tv>" + " ".repeat(200) + "</tv>")
        assertTrue(epg.setCustomUrl(server.url("/epg/empty.xml")).isFailure) // parses, but no programmes
        assertEquals(server.url("/epg/guide.xml.gz"), epg.customUrl.value)
        assertTrue(epg.importLocalFile(guide("/epg/empty.xml"), "empty.xml").isFailure)
        assertEquals(7, epg.programCount.value) // neither rejected guide replaced the one in use
    }

    @Test
    fun startupTakesTheDefaultGuideFromItsFirstUrlAndAChosenGuideWaitsForIt() = runBlocking {
        // The served guide differs only in one title, so the text Default News shows which guide
        // is in effect.
        server.put("/epgsrmn", File("stubs/data/epg/guide.xml").readText().replace("Midday News", "Default News"))
        val asked = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // The interceptor counts down when the first start-up request arrives and then holds it
        // for one second, so the import below begins while that load is still outstanding.
        val slow = server.client().newBuilder().addInterceptor { chain ->
            val first = chain.request().url.encodedPath == "/epgsrmn"
            if (first) { asked.countDown(); Thread.sleep(1000) }
            chain.proceed(chain.request()).also { if (first) answered.countDown() }
        }.build()
        val epg = EpgManager(ApplicationProvider.getApplicationContext(), slow)
        assertTrue(asked.await(10, TimeUnit.SECONDS))

        // A file chosen while the start-up load runs is loaded after it, and stays in use.
        assertEquals(7, epg.importLocalFile(guide("/epg/guide.xml"), "guide.xml").getOrThrow())
        // A count of zero means the start-up response had arrived before importLocalFile returned,
        // so the import waited for it.
        assertEquals(0L, answered.count)
        val news = channel("x", tvgId = "news.one")
        assertEquals("Midday News", epg.getCurrentProgram(news)!!.title)
        // After resetting, the changed title shows the guide from the start-up load is now the one
        // in use.
        epg.resetToDefault()
        assertEquals("Default News", epg.getCurrentProgram(news)!!.title)
    }
}
