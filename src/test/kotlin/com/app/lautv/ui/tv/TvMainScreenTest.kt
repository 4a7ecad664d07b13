/*
 * TvMainScreen on a real repository and player, its playlists served by the stand-in server:
 * sidebar and grid, full-screen playback with zapping, channel numbers and the OSD, and the
 * playlist dialogs, all driven with D-pad keys.
 */
package com.app.lautv.ui.tv

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer
import com.app.lautv.theme.LAUTVTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StandInServer

@RunWith(AndroidJUnit4::class)
class TvMainScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val server = StandInServer().start()
    private lateinit var repository: TVRepository
    private lateinit var player: TVStreamPlayer

    /** An M3U playlist of [count] channels per group, named "<group> 01".., all on the stand-in's HLS. */
    private fun playlist(vararg groups: Pair<String, Int>) = "#EXTM3U\n" + groups.joinToString("") { (group, count) ->
        (1..count).joinToString("") { "#EXTINF:-1 group-title=\"$group\",$group %02d\n{base}/hls/live.m3u8\n".format(it) }
    }

    @Before
    fun setUp() {
        // The built-in playlist's host is answered by the stand-in through its client.
        server.put("lautv.m3u", playlist("Default" to 3))
        server.put("tv.m3u", playlist("News" to 3, "Sport" to 25))
        server.put("extra.m3u", playlist("Extra" to 2))
        val context = ApplicationProvider.getApplicationContext<Context>()
        repository = TVRepository(context, server.client())
        player = TVStreamPlayer(context)
        // A first start loads the built-in playlist in the background: let it finish first.
        waitFor { repository.playlists.value.any { it.id == TVRepository.DEFAULT_PLAYLIST_ID && it.channelCount == 3 } }
        runBlocking { repository.loadM3uFromUrl("Test", server.url("tv.m3u")).getOrThrow() }
        // A TV is out of touch mode, so its cards and rows can take focus: the window leaves touch
        // mode before the screen is composed.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        var inputModeManager: InputModeManager? = null
        val shown = mutableStateOf(false)
        composeRule.setContent {
            inputModeManager = LocalInputModeManager.current
            LAUTVTheme { if (shown.value) TvMainScreen(repository, player) {} }
        }
        waitFor { inputModeManager?.inputMode == InputMode.Keyboard }
        shown.value = true
        composeRule.waitForIdle()
    }

    @After
    fun tearDown() {
        player.release()
        server.shutdown()
    }

    private fun press(vararg keyCodes: Int) = keyCodes.forEach { code ->
        val root = composeRule.onAllNodes(isRoot()).onLast()
        root.performKeyPress(KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_DOWN, code)))
        root.performKeyPress(KeyEvent(AndroidKeyEvent(AndroidKeyEvent.ACTION_UP, code)))
        composeRule.waitForIdle()
    }

    private fun playing() = player.currentChannel.value?.name

    /** Waits for background work, letting the main looper run what it hands back. */
    private fun waitFor(condition: () -> Boolean) = composeRule.waitUntil(10_000) { composeRule.waitForIdle(); condition() }

    private fun waitUntilPlaying(name: String) = waitFor { playing() == name }

    @Test
    fun dpadSelectsSidebarCategoryAndGridShowsItsChannels() {
        composeRule.onNodeWithText("News 01").assertExists()
        // Focus starts on the first category, live football; News and Sport follow.
        composeRule.onNodeWithText(TVRepository.LIVE_FOOTBALL_CATEGORY).assertIsFocused()
        press(AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.KEYCODE_DPAD_CENTER)
        composeRule.onNodeWithText("Sport 01").assertExists()
        composeRule.onNodeWithText("News 01").assertDoesNotExist()
    }

    /** Puts the focus on a Sport card and presses Enter on it. */
    private fun playSport(number: Int) {
        press(AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.KEYCODE_DPAD_CENTER)
        composeRule.onNodeWithText("Sport %02d".format(number)).requestFocus()
        press(AndroidKeyEvent.KEYCODE_ENTER)
        waitUntilPlaying("Sport %02d".format(number))
    }

    @Test
    fun enterPlaysFullScreenAndUpDownZap() {
        playSport(5)
        composeRule.onNodeWithText("Sport 06").assertDoesNotExist()
        press(AndroidKeyEvent.KEYCODE_DPAD_DOWN)
        waitUntilPlaying("Sport 06")
        press(AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_DPAD_UP)
        waitUntilPlaying("Sport 04")
    }

    @Test
    fun digitsJumpToThatChannelOrStay() {
        playSport(5)
        press(AndroidKeyEvent.KEYCODE_2, AndroidKeyEvent.KEYCODE_1)
        composeRule.onNodeWithText("21").assertExists()
        waitUntilPlaying("Sport 21")
        press(AndroidKeyEvent.KEYCODE_9, AndroidKeyEvent.KEYCODE_9)
        waitFor { composeRule.onAllNodesWithText("99").fetchSemanticsNodes().isEmpty() }
        assertEquals("Sport 21", playing())
    }

    @Test
    fun enterShowsOsdBackHidesItThenLeavesFullScreen() {
        playSport(5)
        press(AndroidKeyEvent.KEYCODE_ENTER)
        composeRule.onNodeWithText("5  Sport 05").assertExists()
        press(AndroidKeyEvent.KEYCODE_BACK)
        composeRule.onNodeWithText("5  Sport 05").assertDoesNotExist()
        assertEquals("Sport 05", playing())
        // Back again leaves full screen: the grid is back, focused on its first card.
        press(AndroidKeyEvent.KEYCODE_BACK)
        composeRule.onNodeWithText("Sport 01").assertIsFocused()
        assertEquals(null, playing())
    }

    @Test
    fun playlistDialogSwitchesWithEnter() {
        composeRule.onNodeWithText("Danh sách phát").performClick()
        composeRule.onNode(hasText("LAUTV") and hasClickAction()).requestFocus()
        press(AndroidKeyEvent.KEYCODE_ENTER)
        assertEquals(TVRepository.DEFAULT_PLAYLIST_ID, repository.activePlaylistId.value)
        composeRule.onNodeWithText("Default 01").assertExists()
    }

    @Test
    fun m3uUrlAddedOnTvBecomesActive() {
        composeRule.onNodeWithText("Thêm danh sách phát").performClick()
        composeRule.onNodeWithText("Tên danh sách phát").performTextInput("Extra list")
        composeRule.onNodeWithText("URL M3U").performTextInput(server.url("extra.m3u"))
        composeRule.onNodeWithText("Thêm").performClick()
        waitFor { repository.playlists.value.find { it.id == repository.activePlaylistId.value }?.name == "Extra list" }
        composeRule.onNodeWithText("Extra 02").assertExists()
    }
}
