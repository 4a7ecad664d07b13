/*
 * Robolectric tests of which layout MainActivity shows after its splash screen. launch can first
 * save a UI-mode preference, then starts the activity, checks for the splash text and advances the
 * Compose clock past it. Each layout is recognised by a node only it has. The tests cover the
 * phone default, the layout-switch buttons, a saved "TV" preference and a television device. Each
 * scenario is closed by use.
 */
package com.app.lautv

import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.app.lautv.data.repository.TVRepository
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(preference: String? = null): ActivityScenario<MainActivity> {
        preference?.let {
            // commit writes synchronously, so the preference is stored before the activity starts
            // and reads it. With a null preference, nothing is written.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(TVRepository.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(TVRepository.KEY_UI_MODE, it).commit()
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("LAUTV").assertExists()
        // The layout checks that follow rely on the splash being gone after this 2,500 ms advance
        // of the Compose clock.
        rule.mainClock.advanceTimeBy(2_500)
        return scenario
    }

    /**
     * The phone layout is detected by its "Mode TV" content description, and the TV layout by its
     * phone-layout button text.
     */
    private fun phoneShown() = rule.onNodeWithContentDescription("Mode TV")
    private fun tvShown() = rule.onNodeWithText("Giao diện điện thoại")

    @Test
    fun splashThenPhoneLayoutOnAPhoneAndTheButtonsSwitchLayouts() {
        // The phone layout comes first. Its TV button leads to the TV layout, and that layout's
        // phone button leads back.
        launch().use {
            phoneShown().performClick()
            tvShown().performClick()
            phoneShown().assertExists()
        }
    }

    @Test
    fun tvLayoutWhenThePreferenceSaysTv() {
        launch("TV").use { tvShown().assertExists() }
    }

    @Test
    @Config(qualifiers = "television")
    fun tvLayoutOnATelevision() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The television qualifier and the leanback feature are both set. No preference is
        // written, so only the device decides the layout.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        launch().use { tvShown().assertExists() }
    }
}
