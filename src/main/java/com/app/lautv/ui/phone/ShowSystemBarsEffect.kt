/*
 * Acts as a DisposableEffect cleanup: when the effect leaves composition, the window's insets
 * controller shows the system bars.
 */
package com.app.lautv.ui.phone

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Cleanup effect that re-shows the system bars when the [activity] is available.
 */
internal class ShowSystemBarsEffect(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // If the activity or its window is null, dispose does nothing.
        activity?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
