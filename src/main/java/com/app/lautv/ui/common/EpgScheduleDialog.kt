/*
 * Supplies a reusable close icon, 18dp wide and tinted with the theme's secondary text color, with
 * "Tutup" as its accessibility description.
 */
package com.app.lautv.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.app.lautv.theme.textSecondary

/**
 * Because it is a stored lambda, it can be passed wherever a composable content slot is expected.
 */
internal val closeIconContent: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Tutup", Modifier.size(18.dp), textSecondary)
}
