package com.app.lautv.data.football

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.app.lautv.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class LiveFootballManagerTest {
    // The manager keeps only scheme://host of its domain, so the site must answer on port 80.
    private val site = StandInServer().start(80)

    @After fun stop() = site.shutdown()

    @Test
    fun listingBecomesLiveChannelsWithResolvedStreams() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        context.getSharedPreferences("live_football_prefs", Context.MODE_PRIVATE).edit()
            .putString("xoilac_active_domain", site.baseUrl).commit()
        val manager = LiveFootballManager(context)
        awaitMain { !manager.isLoading.value && manager.liveChannels.value.any { it.streamUrl.endsWith(".m3u8") } }

        val channels = manager.liveChannels.value
        // Basketball and matches without a commentator link are left out; the hot match comes first.
        assertEquals(listOf("xoilac_m1", "xoilac_m2"), channels.map { it.id })
        assertEquals(listOf("Arsenal vs Chelsea", "Man Utd vs Liverpool"), channels.map { it.name })
        assertEquals(setOf("⚽ LIVE"), channels.map { it.category }.toSet())
        // match page -> ajax/chanel -> urlStream, whose .flv becomes .m3u8; the ajax address is the referer.
        val stream = site.url("/hls/live.m3u8")
        assertEquals(listOf(listOf(stream), listOf(stream)), channels.map { it.candidateUrls })
        assertEquals(site.url("/ajax/chanel/arsenal-vs-chelsea-m1"), channels[0].referer)
        // League logo from the listing, else the league's official logo.
        assertEquals(site.url("/logo/league.png"), channels[0].logoUrl)
        assertEquals("https://media.api-sports.io/football/leagues/2.png", channels[1].logoUrl)
        assertEquals(site.baseUrl, manager.getActiveDomain())
    }
}
