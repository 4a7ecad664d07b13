/*
 * Defines the app's fixed palette as top-level Compose colors, which the dark color scheme in
 * Theme.kt maps onto Material roles. Each literal is written as 0xAARRGGBB, so the first byte
 * after 0x is alpha.
 */
package com.app.lautv.theme

import androidx.compose.ui.graphics.Color

// ── Black & Red + Neon Theme ──────────────────────────────────────────────
val BgCarbon       = Color(0xFF070709)   // Background utama (hitam pekat modern)
val BgSurface      = Color(0xFF111217)   // Surface card/panel
val BgElevated     = Color(0xFF191B22)   // Elevated card/surface
val BgCardHover    = Color(0xFF222530)   // Hover state pada card

val RedPrimary     = Color(0xFFE50914)   // Merah utama
val RedNeon        = Color(0xFFFF2A42)   // Neon Red (vibrant halogen glow)
val RedAccent      = Color(0xFFDC2626)   // Merah soft accent tambahan
val RedDark        = Color(0xFF881337)   // Merah tua untuk gradients/pressed states

val TextPrimary    = Color(0xFFFFFFFF)   // Teks utama tajam
val TextSecondary  = Color(0xFFA1A1AA)   // Teks sekunder soft silver
val TextMuted      = Color(0xFF71717A)   // Teks pudar tidak aktif

val BorderSubtle   = Color(0xFF27272A)   // Border subtle soft stroke
/**
 * Its alpha byte 0x80 is 128 of 255, about half opacity, over the same RGB as RedNeon, so the
 * stroke blends with whatever lies beneath it.
 */
val BorderRedGlow  = Color(0x80FF2A42)   // Neon Borders transparan merah neon
