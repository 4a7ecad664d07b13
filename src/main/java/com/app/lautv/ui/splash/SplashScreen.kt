/*
 * The app's name on the carbon background for a moment, then onFinished.
 */
package com.app.lautv.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.app.lautv.theme.BgCarbon
import com.app.lautv.theme.RedNeon
import kotlinx.coroutines.delay

/**
 * How long the name stays on screen before onFinished runs, in milliseconds.
 */
private const val SPLASH_DURATION_MS = 1_500L

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Keyed on Unit, so the delay starts once when the screen enters composition and
    // recompositions do not restart it; if the screen leaves composition before the delay ends,
    // the coroutine is cancelled and onFinished is not called.
    LaunchedEffect(Unit) {
        delay(SPLASH_DURATION_MS)
        onFinished()
    }
    Box(Modifier.fillMaxSize().background(BgCarbon), contentAlignment = Alignment.Center) {
        Text("LAUTV", color = RedNeon, fontSize = 40.sp, fontWeight = FontWeight.Black)
    }
}
