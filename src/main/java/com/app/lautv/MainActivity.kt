/*
 * Hosts the app's one screen. onCreate builds a single repository and stream player, then shows a
 * splash followed by a TV or phone layout. The layout comes from a runtime override, the stored UI
 * preference, or device detection. Both layouts and two composition effects share the repository
 * and player. One effect locks landscape when a non-TV device shows the TV layout. The other moves
 * a live channel back to its primary stream. Lifecycle callbacks start and stop the repository
 * heartbeat and stop or release playback, except that picture-in-picture skips the stop.
 */
package com.app.lautv

import android.app.UiModeManager
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.app.lautv.data.model.UiModePreference
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer
import com.app.lautv.theme.BgCarbon
import com.app.lautv.theme.LAUTVTheme
import com.app.lautv.ui.phone.PhoneMainScreen
import com.app.lautv.ui.splash.SplashScreen
import com.app.lautv.ui.tv.TvMainScreen

class MainActivity : ComponentActivity() {
    private lateinit var repository: TVRepository
    private lateinit var player: TVStreamPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this activity's window is shown, so the screen timeout
        // doesn't blank a playing stream.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        repository = TVRepository(applicationContext)
        player = TVStreamPlayer(applicationContext)
        repository.checkAndRun7AmAutoUpdate()

        // Detection runs once, outside composition, so AUTO mode and the orientation effect see a
        // fixed value across recompositions.
        val isTvDevice = checkIfTvDevice()

        enableEdgeToEdge()
        setContent {
            LAUTVTheme {
                val configuredUiMode by repository.uiModePreference.collectAsState()
                // Null means neither screen's toggle has been used; once set, it overrides the
                // stored preference for as long as this composition keeps it.
                val runtimeUiOverride = remember { mutableStateOf<Boolean?>(null) }
                val isSplash = remember { mutableStateOf(true) }
                // Example: AUTO on a phone gives false, so the phone UI shows; tapping the phone
                // toggle sets the override to true, and the TV UI shows whatever the preference
                // says.
                val shouldUseTvUi = runtimeUiOverride.value ?: when (configuredUiMode) {
                    UiModePreference.TV -> true
                    UiModePreference.PHONE -> false
                    UiModePreference.AUTO -> isTvDevice
                }
                
                // Manual Orientation Toggle for Phones/Tablets
                LaunchedEffect(shouldUseTvUi) {
                    // TV devices never get an orientation request from this effect.
                    if (!isTvDevice) {
                        if (shouldUseTvUi) {
                            // In TV UI on phone, force landscape
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        } else {
                            // In Phone UI, allow orientation changes
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        }
                    }
                }

                // Switch a live channel from its backup stream back to the primary one once available
                LaunchedEffect(Unit) {
                    // Keyed on Unit, this collection lives as long as the composition and handles
                    // every list the repository emits.
                    repository.liveFootballChannels.collect { liveChannels ->
                        val current = player.currentChannel.value
                        if (current != null && current.category == "\u26bd LIVE") {
                            // A name containing " | " marks a backup stream. The restart below
                            // happens only when the playing channel carries that marker and the
                            // fresh entry with the same id does not.
                            val hadBackup = current.name.contains(" | ")
                            
                            // Find the fresh version of the channel by its stable ID
                            val freshOptimal = liveChannels.find { it.id == current.id }
                            
                            // If we found a fresh fix AND we are playing a backup now
                            if (freshOptimal != null && hadBackup && !freshOptimal.name.contains(" | ")) {
                                // Restart playback with the fresh channel without user interaction
                                player.playChannel(freshOptimal)
                            }
                        }
                    }
                }

                Surface(
                    modifier = Modifier.fillMaxSize().background(BgCarbon),
                    color = BgCarbon
                ) {
                    androidx.compose.animation.AnimatedVisibility(
                        visible = isSplash.value,
                        enter = fadeIn(),
                        exit = fadeOut(animationSpec = androidx.compose.animation.core.tween(400))
                    ) {
                        SplashScreen { isSplash.value = false }
                    }

                    // The main screen composes at the moment the splash callback clears isSplash,
                    // while the splash fades out over 400 ms.
                    if (!isSplash.value) {
                         if (shouldUseTvUi) {
                             // Each screen's callback sets the override to the other layout: the
                             // TV screen switches to phone, and the phone screen switches to TV.
                             TvMainScreen(repository, player) { runtimeUiOverride.value = false }
                         } else {
                             PhoneMainScreen(repository, player) { runtimeUiOverride.value = true }
                         }
                    }
                }
            }
        }
    }
    
    /**
     * Detect if running on Android TV/Leanback
     */
    private fun checkIfTvDevice(): Boolean {
        // The as? cast leaves the manager null if the service isn't a UiModeManager, which makes
        // this check false.
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        val isUiModeTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val hasLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // Either the current UI mode or a declared TV feature is enough to count as a TV device.
        return isUiModeTv || hasLeanback
    }
    
    override fun onStart() {
        super.onStart()
        // The guard skips the heartbeat if onCreate never assigned the repository.
        if (::repository.isInitialized) repository.startHeartbeat()
    }
    
    override fun onStop() {
        super.onStop()
        // From API 24, picture-in-picture keeps playback and the heartbeat running while the
        // activity is stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) return
        if (::repository.isInitialized) repository.stopHeartbeat()
        // onStart doesn't resume playback, so a channel stopped here stays stopped until it is
        // played again.
        player.stopPlayback()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // The player is released only here, after it has been stopped in onStop.
        player.release()
    }
}
