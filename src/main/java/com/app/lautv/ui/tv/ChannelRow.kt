/*
 * Lays out one channel entry as a row with a number badge, the logo, and the cleaned name filling
 * the remaining width. Because isFocused.value is read during composition, a change in focus
 * recomposes the row with new badge colours, border, font weight and scrolling.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.cleanName
import com.app.lautv.theme.TextPrimary
import com.app.lautv.ui.common.ChannelLogo

class ChannelRow(
    private val isChActive: Boolean,
    private val channel: Channel,
    private val isFocused: MutableState<Boolean>,
    private val idx: Int
) {
    @Composable
    operator fun invoke() {
        // The badge fill lightens when the entry is focused or active, but its border turns fully
        // white only on focus. An active, unfocused entry therefore still looks different from the
        // focused one.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // CH num
            Surface(
                shape = RoundedCornerShape(4.dp),
                color = if (isFocused.value || isChActive) Color.White.copy(0.25f) else Color(0xFF1B1D26),
                border = BorderStroke(0.8.dp, if (isFocused.value) Color.White else Color.White.copy(0.15f))
            ) {
                // The label gets the same isFocused state object. The trailing () composes it
                // inside the badge Surface.
                ChannelNumberLabel(idx = idx, isChActive = isChActive, isFocused = isFocused)()
            }
            Spacer(Modifier.width(6.dp))
            // Logo
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF14151C).copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center
            ) {
                // The 34 dp logo sits in a 38 dp clipped box, which leaves 2 dp of dark backing on
                // each side.
                ChannelLogo(channel.logoUrl, channel.cleanName, Modifier.size(34.dp), false)
            }
            // The name takes the width left after the badge and logo through weight(1f). While
            // focused, a marquee with Int.MAX_VALUE iterations keeps a long name scrolling.
            Spacer(Modifier.width(8.dp))
            // Name
            Text(
                channel.cleanName,
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = if (isChActive || isFocused.value) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f)
                    .then(if (isFocused.value) Modifier.basicMarquee(iterations = Int.MAX_VALUE) else Modifier)
            )
        }
    }
}
