/*
 * The channel card of the TV grid: 170 x 44 dp with 8 dp corners, showing the channel's number,
 * logo, name and current programme. Focus gives a RedPrimary fill, a 2 dp RedNeon border, a 1.05
 * scale and zIndex 10 so the enlarged card draws over its neighbours; otherwise the card is
 * BgElevated with a 1 dp BorderSubtle border, and the playing channel keeps a RedNeon one. A click
 * plays the channel, a long press toggles it as a favourite.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.EpgProgram
import com.app.lautv.data.model.cleanName
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary
import com.app.lautv.ui.common.ChannelLogo

/**
 * The card keeps only its own focus flag; selection, favourite state and the programme all come
 * from the caller, and both actions are plain callbacks with no channel argument.
 */
@Composable
fun TvChannelCard(
    channel: Channel,
    channelNumber: Int,
    isSelected: Boolean,
    epgProgram: EpgProgram?,
    onPlay: () -> Unit,
    onToggleFavorite: () -> Unit
) {
    // Remembered per card so it survives recomposition; it is handed to FocusFlagUpdater in
    // onFocusChanged below, and every focus-dependent colour, border, scale and zIndex in the card
    // reads it.
    val isFocused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    // Branch order sets precedence: focus beats selection, so a focused playing card shows the
    // solid 2 dp border, and the 1.5 dp border at 70 % alpha only shows on the playing card while
    // it is unfocused.
    val border = when {
        isFocused.value -> BorderStroke(2.dp, RedNeon)
        isSelected -> BorderStroke(1.5.dp, RedNeon.copy(alpha = 0.7f))
        else -> BorderStroke(1.dp, BorderSubtle)
    }
    // clip comes before combinedClickable, so the press ripple is bounded by the rounded 8 dp
    // shape rather than drawn as a rectangle.
    Surface(
        modifier = Modifier
            .width(170.dp)
            .height(44.dp)
            .zIndex(if (isFocused.value) 10f else 0f)
            .scale(if (isFocused.value) 1.05f else 1f)
            .onFocusChanged(FocusFlagUpdater(isFocused))
            .clip(shape)
            .combinedClickable(onLongClick = onToggleFavorite, onClick = onPlay),
        shape = shape,
        color = if (isFocused.value) RedPrimary else BgElevated,
        border = border
    ) {
        Row(Modifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A fixed 22 dp width keeps logos and names lined up across cards whatever the number
            // of digits; the number turns white when the card is focused or is the playing
            // channel.
            Text(
                channelNumber.toString(),
                color = if (isFocused.value || isSelected) Color.White else TextSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.width(22.dp)
            )
            // Both the logo and the name use cleanName rather than the raw channel name, and the
            // playing state is passed on to the logo as well.
            ChannelLogo(channel.logoUrl, channel.cleanName, Modifier.size(28.dp), isSelected)
            Spacer(Modifier.width(6.dp))
            // weight(1f) gives the text column only the width left after the number, logo, spacer
            // and star, so a long name ends in an ellipsis instead of pushing the star out of the
            // card.
            Column(Modifier.weight(1f)) {
                Text(channel.cleanName, color = TextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Without a programme, the name is the only text in the 44 dp height.
                if (epgProgram != null) {
                    Text(
                        epgProgram.title,
                        color = if (isFocused.value) Color.White.copy(alpha = 0.85f) else TextSecondary,
                        fontSize = 9.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The star's tint turns white on focus, where the fill is RedPrimary, and is RedNeon
            // on the BgElevated fill otherwise.
            if (channel.isFavorite) {
                Icon(Icons.Default.Star, null, Modifier.size(12.dp), tint = if (isFocused.value) Color.White else RedNeon)
            }
        }
    }
}
