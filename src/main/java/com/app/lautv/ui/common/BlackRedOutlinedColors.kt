/*
 * The outlined text field colours of the app's dialogs: dark fields, a red outline when focused.
 */
package com.app.lautv.ui.common

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import com.app.lautv.theme.BgCarbon
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.TextMuted
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary

@Composable
fun blackRedOutlinedColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = TextPrimary,
    unfocusedTextColor = TextPrimary,
    focusedContainerColor = BgCarbon,
    unfocusedContainerColor = BgCarbon,
    focusedBorderColor = RedNeon,
    unfocusedBorderColor = BorderSubtle,
    focusedLabelColor = RedNeon,
    unfocusedLabelColor = TextSecondary,
    cursorColor = RedNeon,
    focusedPlaceholderColor = TextMuted,
    unfocusedPlaceholderColor = TextMuted
)
