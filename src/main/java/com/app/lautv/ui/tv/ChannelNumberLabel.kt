/*
 * Draws a channel's one-based position as a two-digit number, shown in white while the entry is
 * focused or active.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.lautv.theme.TextSecondary

class ChannelNumberLabel(
    private val idx: Int,
    private val isChActive: Boolean,
    private val isFocused: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // idx is zero-based, so idx 0 shows "01" and idx 8 shows "09". %02d only pads, so idx 99
        // shows "100".
        val numText = "%02d".format(idx + 1)
        Text(
            text = numText,
            color = if (isFocused.value || isChActive) Color.White else TextSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
        )
    }
}
