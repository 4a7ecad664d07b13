/*
 * Checks SplashScreen's timing on a manual Compose clock. The name is shown at once, and
 * onFinished fires after more than 1 s and by 2 s of frame time.
 */
package com.app.lautv.ui.phone

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.app.lautv.theme.LAUTVTheme
import com.app.lautv.ui.splash.SplashScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SplashScreenTest {
    @get:Rule val composeRule = createComposeRule()

    @Test
    fun showsTheNameThenCallsOnFinishedOnce() {
        var finished = 0
        // With auto-advance off, time moves only through advanceTimeBy, so each check sees the
        // callback count at an exact point.
        composeRule.mainClock.autoAdvance = false
        composeRule.setContent { LAUTVTheme { SplashScreen { finished++ } } }
        composeRule.onNodeWithText("LAUTV").assertExists()
        composeRule.mainClock.advanceTimeBy(1_000)
        assertEquals(0, finished)
        composeRule.mainClock.advanceTimeBy(1_000)
        assertEquals(1, finished)
    }
}
