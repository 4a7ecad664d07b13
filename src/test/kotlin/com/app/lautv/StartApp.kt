/*
 * Runs the whole app under Robolectric for a manual look, not as a check. It picks the phone or TV
 * layout from the lautv.layout system property and serves a playlist from a local StandInServer.
 * It stores the UI mode and loads the playlist through TVRepository before MainActivity starts, so
 * the first screen already has channels. It then moves the Compose clock forward, prints every
 * text node and writes a PNG of the window's decor view. The server is shut down only after the
 * activity scenario has closed.
 */
package com.app.lautv

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.lautv.data.repository.TVRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.StandInServer

/**
 * The README's start command, not part of the test run: starts the stand-in server, adds its
 * playlist, launches MainActivity (the TV layout with -Dlautv.layout=tv), lets the splash pass,
 * prints the texts on screen and saves a screenshot as target/lautv-<layout>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An empty compose rule sets no content of its own; it attaches to the Compose hierarchy that
     * the launched activity creates, which is why the activity is started through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val layout = System.getProperty("lautv.layout", "phone")
        // Qualifiers must be set before the activity launches; the TV run uses a 960 by 540 dp
        // landscape screen, and the phone run keeps Robolectric's default configuration.
        if (layout == "tv") RuntimeEnvironment.setQualifiers("w960dp-h540dp-land")
        val server = StandInServer().start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // commit() writes synchronously, so the mode is stored before the repository and the
        // activity read the same preferences file.
        context.getSharedPreferences(TVRepository.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(TVRepository.KEY_UI_MODE, if (layout == "tv") "TV" else "PHONE").commit()
        // runBlocking waits for the load to finish, so the stored playlist exists before
        // MainActivity starts.
        runBlocking { TVRepository(context).loadM3uFromUrl("Stand-in", server.url("/playlist.m3u")) }

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.mainClock.advanceTimeBy(2_500)
            rule.waitForIdle()
            println("Visible texts (" + layout + "):")
            textsOnScreen().forEach { println("  " + it) }
            val file = File("target/lautv-$layout.png")
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size; real drawing into it relies on
                // the native graphics mode set on the class.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // PNG is lossless, so the quality value of 100 has no effect; the relative path
                // resolves against the working directory.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: " + file.absolutePath)
        }
        server.shutdown()
    }

    /**
     * Matches every semantics node that has a Text property; a node can hold several text entries,
     * so they are flattened in node order.
     */
    private fun textsOnScreen() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}
