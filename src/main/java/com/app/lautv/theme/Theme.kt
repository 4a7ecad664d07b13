/*
 * Wraps composable content in Material 3 with a fixed dark red-on-black scheme and the app
 * Typography. No light scheme exists, so the UI stays dark whatever the system setting.
 */
package com.app.lautv.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * darkColorScheme fills every role not named here, such as tertiary or error, with Material's dark
 * defaults, so those roles do not follow the red palette.
 */
private val BlackRedColorScheme = darkColorScheme(
    primary = RedNeon,               // Menggunakan Neon Red sebagai aksen utama (lebih vibrant)
    onPrimary = Color.White,
    primaryContainer = RedDark,      // Merah tua untuk container area tersoroti
    onPrimaryContainer = Color.White,
    
    secondary = RedPrimary,          // Merah standar sekunder
    onSecondary = Color.White,
    
    background = BgCarbon,           // Hitam modern
    onBackground = TextPrimary,
    
    surface = BgSurface,             // Surface abu hitam
    onSurface = TextPrimary,
    
    surfaceVariant = BgElevated,    // Cards/Elevated sub-surface
    onSurfaceVariant = TextSecondary,
    
    outline = BorderSubtle
)

@Composable
fun LAUTVTheme(
    content: @Composable () -> Unit
) {
    // Any composable placed in content reads these values through MaterialTheme.colorScheme and
    // MaterialTheme.typography.
    MaterialTheme(
        colorScheme = BlackRedColorScheme,
        typography = Typography,
        content = content
    )
}
