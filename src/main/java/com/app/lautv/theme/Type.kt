/*
 * Overrides only the bodyLarge style of Material 3 Typography, so every other text style keeps the
 * library default.
 */
package com.app.lautv.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 16sp text with a 24sp line height gives 1.5 line spacing.
 */
val Typography =
    Typography(
            bodyLarge =
                    TextStyle(
                            fontFamily = FontFamily.Default,
                            fontWeight = FontWeight.Normal,
                            fontSize = 16.sp,
                            letterSpacing = 0.5.sp,
                            lineHeight = 24.sp
                    )
    )
