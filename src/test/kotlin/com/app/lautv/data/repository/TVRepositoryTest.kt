/*
 * Exercises TVRepository against a local server. It covers loading M3U, Xtream and portal
 * playlists, refreshing, selecting, deleting and resetting them, favourites, live football
 * channels, the daily 7 AM auto-update and how EPG sources are routed. A second repository built
 * on the same application context reads the saved state, so building one acts as an app restart.
 * Robolectric gives each test fresh application state, so every test starts without saved
 * playlists.
 */
package com.app.lautv.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.app.lautv.awaitMain
import com.app.lautv.data.epg.EpgSourceType
import com.app.lautv.data.model.Category
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class TVRepositoryTest {
    private val server = StandInServer().start()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Every repository gets the server's client, so all of its requests go to the test server.
     */
    private fun repository() = TVRepository(context, server.client())

    @After fun stop() = server.shutdown()

    @Test
    fun m3uPlaylistLoadsBecomesActiveAndSurvivesRestart() = runBlocking {
        val repo = repository()
        // The served playlist yields two channels.
        assertEquals(2, repo.loadM3uFromUrl("Stand-in", server.url("/playlist.m3u")).getOrThrow())
        assertEquals(listOf("News One HD", "Sport TV"), repo.channels.value.map { it.name })
        // The live-football category comes first, ahead of the playlist's own groups.
        assertEquals(
            listOf(Category("LIVE_FOOTBALL", "⚽ LIVE", 0), Category("News", "News", 1), Category("Sport", "Sport", 1)),
            repo.categories.value
        )
        val id = repo.activePlaylistId.value
        assertEquals("Stand-in", repo.playlists.value.single { it.id == id }.name)

        // A fresh repository must restore the active id, channels and playlists from storage
        // alone.
        val restarted = repository()
        assertEquals(id, restarted.activePlaylistId.value)
        assertEquals(repo.channels.value, restarted.channels.value)
        assertEquals(repo.playlists.value, restarted.playlists.value)
    }

    @Test
    fun refreshReadsTheChangedPlaylist() = runBlocking {
        val repo = repository()
        repo.loadM3uFromUrl("Stand-in", server.url("/playlist.m3u")).getOrThrow()
        // Changing the served text after the load lets the refresh be observed: one channel
        // replaces two.
        server.put("/playlist.m3u", "#EXTM3U\n#EXTINF:-1 group-title=\"Movies\",Film One\n{base}/hls/live.m3u8\n")
        assertEquals(1, repo.refreshActivePlaylist().getOrThrow())
        assertEquals(listOf("Film One"), repo.channels.value.map { it.name })

        // A header-only playlist has no channels, so the refresh fails and the previous list is
        // kept.
        server.put("/playlist.m3u", "#EXTM3U\n")
        assertTrue(repo.refreshActivePlaylist().isFailure)
        assertEquals(listOf("Film One"), repo.channels.value.map { it.name })
    }

    @Test
    fun xtreamAndPortalPlaylistsLoadAndBadLoginsFail() = runBlocking {
        val repo = repository()
        // An Xtream login with the correct password yields three channels whose URLs start with
        // the server's base address.
        assertEquals(3, repo.loadXtreamCodes("Panel", server.baseUrl, "demo", "s3cret").getOrThrow())
        assertTrue(repo.channels.value.first().streamUrl.startsWith(server.baseUrl))
        assertEquals(3, repo.loadMacPortal("Portal", server.url("/c/"), "00:1A:79:00:00:01").getOrThrow())
        assertTrue(repo.channels.value.all { it.streamUrl.startsWith("stalker://") })
        assertEquals(3, repo.playlists.value.size) // the default one, then both

        val wrong = repo.loadXtreamCodes("Panel", server.baseUrl, "demo", "nope")
        assertEquals("Username or password is incorrect", wrong.exceptionOrNull()?.message)
        // A MAC with only three groups also fails; neither failed load adds a playlist, so the
        // count stays at 3.
        assertTrue(repo.loadMacPortal("Portal", server.url("/c/"), "00:1A:79").isFailure)
        assertEquals(3, repo.playlists.value.size)
    }

    @Test
    fun playlistsAreSelectedDeletedAndResetToDefault() = runBlocking {
        val repo = repository()
        repo.loadM3uFromUrl("First", server.url("/playlist.m3u")).getOrThrow()
        val first = repo.activePlaylistId.value
        repo.loadXtreamCodes("Second", server.baseUrl, "demo", "s3cret").getOrThrow()
        val second = repo.activePlaylistId.value

        // Selecting the first playlist brings its channels back in place of the Xtream list.
        repo.selectPlaylist(first)
        assertEquals(first, repo.activePlaylistId.value)
        assertEquals("News One HD", repo.channels.value.first().name)

        // Deleting the active playlist falls back to the default id, not to the other loaded
        // playlist.
        repo.deletePlaylist(first)
        assertFalse(repo.playlists.value.any { it.id == first })
        assertEquals(TVRepository.DEFAULT_PLAYLIST_ID, repo.activePlaylistId.value)

        // Deleting the default playlist then moves to the remaining one; reset makes the default
        // playlist active again, first in the list and with the built-in URL.
        repo.deletePlaylist(TVRepository.DEFAULT_PLAYLIST_ID)
        assertEquals(second, repo.activePlaylistId.value)
        repo.resetToDefaultPlaylist()
        assertEquals(TVRepository.DEFAULT_PLAYLIST_ID, repo.activePlaylistId.value)
        assertEquals(TVRepository.DEFAULT_PLAYLIST_URL, repo.playlists.value.first().url)
    }

    @Test
    fun favouritesSurviveRestart() = runBlocking {
        val repo = repository()
        repo.loadM3uFromUrl("Stand-in", server.url("/playlist.m3u")).getOrThrow()
        // The second channel is toggled; each freshly built repository reads the saved favourite
        // set.
        val id = repo.channels.value[1].id
        repo.toggleFavorite(id)
        assertEquals(listOf(id), repository().channels.value.filter { it.isFavorite }.map { it.id })
        repo.toggleFavorite(id)
        assertTrue(repository().channels.value.none { it.isFavorite })
    }

    @Test
    fun liveFootballMatchesAreMarkedFavourite() {
        // The football manager keeps only scheme://host of its domain, so its site answers on port 80.
        val site = StandInServer().start(80)
        try {
            // The saved domain points the football manager at the port-80 server; commit() writes
            // it before the repository is built.
            context.getSharedPreferences("live_football_prefs", Context.MODE_PRIVATE).edit()
                .putString("xoilac_active_domain", site.baseUrl).commit()
            val repo = repository()
            awaitMain { repo.liveFootballChannels.value.isNotEmpty() }
            val id = repo.liveFootballChannels.value[0].id
            repo.toggleFavorite(id)
            assertEquals(listOf(id), repo.liveFootballChannels.value.filter { it.isFavorite }.map { it.id })
            repo.toggleFavorite(id)
            assertTrue(repo.liveFootballChannels.value.none { it.isFavorite })
        } finally {
            site.shutdown()
        }
    }

    @Test
    fun playlistsAutoUpdateOnceADayFromSevenAm() = runBlocking {
        val repo = repository()
        repo.loadM3uFromUrl("Stand-in", server.url("/playlist.m3u")).getOrThrow()
        // Builds a local timestamp at minute 30 of the given hour on the given day of one fixed
        // month.
        fun at(day: Int, hour: Int) = Calendar.getInstance().apply {
            set(2026, Calendar.MARCH, day, hour, 30, 0)
        }.timeInMillis
        fun fetches() = server.requests.count { it.path == "/playlist.m3u" }

        // At 06:30, before seven, nothing runs and null is returned. At 07:30 a job runs that
        // fetches once, and at 22:30 the same day null comes back because that day's update has
        // run. At 08:30 the next day a job is returned again.
        assertNull(repo.checkAndRun7AmAutoUpdate(at(10, 6)))
        val before = fetches()
        repo.checkAndRun7AmAutoUpdate(at(10, 7))!!.join()
        assertEquals(before + 1, fetches())
        assertNull(repo.checkAndRun7AmAutoUpdate(at(10, 22)))
        assertNotNull(repo.checkAndRun7AmAutoUpdate(at(11, 8)))
    }

    @Test
    fun refreshEpgRoutesBySourceType() = runBlocking {
        val repo = repository()
        val url = server.url("/epg/guide.xml")
        assertEquals(7, repo.refreshEpg(true, url, null, EpgSourceType.CUSTOM_URL).getOrThrow())
        assertEquals(EpgSourceType.CUSTOM_URL, repo.epgSourceType.value)

        val file = File(context.cacheDir, "guide.xml").apply { writeText(server.client().newCall(okhttp3.Request.Builder().url(url).build()).execute().body!!.string()) }
        assertEquals(7, repo.refreshEpg(true, "file://${file.path}", null, EpgSourceType.CUSTOM_URL).getOrThrow())
        assertEquals(EpgSourceType.LOCAL_FILE, repo.epgSourceType.value)

        repo.refreshEpg(true, null, null, EpgSourceType.DEFAULT)
        assertEquals(EpgSourceType.DEFAULT, repo.epgSourceType.value)
        // A whitespace-only URL with CUSTOM_URL fails with the empty-URL message; it is not
        // handled like the null URL used for DEFAULT.
        assertEquals("URL EPG tidak boleh kosong", repo.refreshEpg(true, " ", null, EpgSourceType.CUSTOM_URL).exceptionOrNull()?.message)
    }
}
