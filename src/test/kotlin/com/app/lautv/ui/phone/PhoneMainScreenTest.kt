package com.app.lautv.ui.phone

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer
import com.app.lautv.theme.LAUTVTheme
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

// 320dp wide: on a wider screen Robolectric measures a dialog window at two widths, and the
// PrimaryTabRow of the add-playlist and EPG dialogs then never settles.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h800dp")
class PhoneMainScreenTest {
    @get:Rule val composeRule = createComposeRule()

    private val server = StandInServer().start()
    private lateinit var repository: TVRepository
    private lateinit var player: TVStreamPlayer
    /**
     * Counts how often the screen's switch-to-TV callback is invoked.
     */
    private var switchedToTv = 0

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        repository = TVRepository(context)
        player = TVStreamPlayer(context)
        composeRule.setContent { LAUTVTheme { PhoneMainScreen(repository, player) { switchedToTv++ } } }
    }

    @After
    fun tearDown() {
        player.release()
        server.shutdown()
    }

    /**
     * Polls for up to 20 s. Before each check it lets the UI go idle, so recompositions and
     * main-looper work handed back by background loads have run.
     */
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(20_000) { composeRule.waitForIdle(); condition() }

    private fun waitForText(text: String) = waitFor { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches an editable node whose text contains label as a substring, so a field can be found
     * by the label it shows.
     */
    private fun textField(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label, substring = true))

    private fun addM3uUrl(name: String) {
        composeRule.onNodeWithContentDescription("Thêm Playlist").performClick()
        textField("Tên playlist").performTextInput(name)
        textField("URL M3U").performTextInput(server.url("playlist.m3u"))
        composeRule.onNodeWithText("Thêm").performClick()
        waitFor { repository.playlists.value.any { it.name == name && it.channelCount == 2 } }
        waitForText("News One HD")
    }

    @Test
    fun addedM3uPlaylistShowsChannelsAndChipsThatFilter() {
        addM3uUrl("Stand-in")
        composeRule.onNodeWithText("Sport TV").assertExists()
        // Category chips carry a channel count: one News channel and one Sport channel.
        composeRule.onNodeWithText("News (1)").assertExists()
        composeRule.onNodeWithText("Sport (1)").performClick()
        composeRule.onNodeWithText("Sport TV").assertExists()
        composeRule.onNodeWithText("News One HD").assertDoesNotExist()
    }

    @Test
    fun searchFiltersByNameAndCategory() {
        addM3uUrl("Stand-in")
        textField("Tìm kiếm").performTextInput("news one")
        composeRule.onNodeWithText("News One HD").assertExists()
        composeRule.onNodeWithText("Sport TV").assertDoesNotExist()
        // Clears the search text before the next query is typed.
        composeRule.onNodeWithContentDescription("Xóa").performClick()
        textField("Tìm kiếm").performTextInput("sport")
        composeRule.onNodeWithText("Sport TV").assertExists()
        composeRule.onNodeWithText("News One HD").assertDoesNotExist()
    }

    @Test
    fun favouriteShowsInFavouritesTabAndTapPlaysIt() {
        addM3uUrl("Stand-in")
        // The first heart belongs to the first listed channel, News One HD, which is the only one
        // the Favourites tab then shows.
        composeRule.onAllNodesWithContentDescription("Thêm vào yêu thích")[0].performClick()
        composeRule.onNodeWithText("Yêu thích").performClick()
        composeRule.onNodeWithText("Sport TV").assertDoesNotExist()
        composeRule.onNodeWithText("News One HD").performClick()
        assertEquals("News One HD", player.currentChannel.value?.name)
        // The channel handed to the player carries the favourite flag that was set a moment ago.
        assertTrue(player.currentChannel.value!!.isFavorite)
    }

    @Test
    fun playlistsTabActivatesAnotherPlaylistAndDeletesOne() {
        addM3uUrl("Alpha")
        addM3uUrl("Beta")
        val alpha = repository.playlists.value.first { it.name == "Alpha" }.id
        composeRule.onNodeWithText("Playlist").performClick()
        // Each playlist row has its own activate and delete buttons, so the button is picked by an
        // ancestor that carries the playlist's name.
        composeRule.onNode(hasText("Kích hoạt") and hasAnyAncestor(hasText("Alpha"))).performClick()
        waitFor { repository.activePlaylistId.value == alpha }
        composeRule.onNode(hasText("Xóa") and hasAnyAncestor(hasText("Beta"))).performClick()
        waitFor { repository.playlists.value.none { it.name == "Beta" } }
        composeRule.onNodeWithText("Beta").assertDoesNotExist()
    }

    @Test
    fun epgSettingsLoadGuideThenRowsAndScheduleShowProgrammes() {
        addM3uUrl("Stand-in")
        // Waits until no guide load is in progress, so the load started below is the only one
        // running.
        waitFor { !repository.isEpgLoading.value }
        composeRule.onNodeWithContentDescription("Cài đặt EPG").performClick()
        composeRule.onNodeWithText("Tải URL EPG từ xa").performClick()
        // Loading with an empty URL field shows this toast instead of fetching anything.
        assertEquals("URL không được để trống", ShadowToast.getTextOfLatestToast())
        textField("URL EPG").performTextInput(server.url("epg/guide.xml"))
        composeRule.onNodeWithText("Tải URL EPG từ xa").performClick()
        waitForText("Midday News")
        // A second guide, loaded from a path, replaces the first one's titles in the rows.
        val guideB = File.createTempFile("guide-b", ".xml")
        guideB.writeText(URL(server.url("epg/guide.xml")).readText().replace("Midday News", "Noon Bulletin"))
        runBlocking { repository.importEpgFromPath(guideB.path) }.getOrThrow()
        waitForText("Noon Bulletin")
        // Opens the schedule of the first channel row.
        composeRule.onAllNodesWithContentDescription("Lịch phát sóng")[0].performClick()
        composeRule.onNodeWithText("Morning News").assertExists()
        composeRule.onNodeWithText("Evening News").assertExists()
        composeRule.onNodeWithText("Tomorrow News").assertDoesNotExist()
    }

    @Test
    fun tvModeButtonsCallOnSwitchToTv() {
        composeRule.onNodeWithContentDescription("Mode TV").performClick()
        composeRule.onNodeWithText("Sắp xếp").performClick()
        composeRule.onNodeWithText("Mode Android TV (D-Pad)").performClick()
        // The TV-mode icon and the menu entry reached through Sắp xếp each call the callback once.
        assertEquals(2, switchedToTv)
    }
}
