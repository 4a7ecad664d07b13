/*
 * One row of the phone channel list: the logo, the cleaned name, the programme on air (or the
 * category while there is no guide for it), a mark on the channel that is playing, and buttons for
 * the day's schedule and the favourite flag. Tapping the row plays the channel.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.EpgProgram
import com.app.lautv.data.model.cleanName
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.TextMuted
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary
import com.app.lautv.ui.common.ChannelLogo

@Composable
internal fun PhoneChannelItem(
    channel: Channel,
    isPlaying: Boolean,
    program: EpgProgram?,
    onClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    onScheduleClick: () -> Unit,
) {
    // The whole row plays the channel on tap. The schedule and favourite IconButtons handle their
    // own taps, so pressing them does not also trigger onClick.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isPlaying) BgElevated else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 40 dp logo. ChannelLogo also receives the cleaned name and the playing flag.
        ChannelLogo(channel.logoUrl, channel.cleanName, Modifier.size(40.dp), isPlaying)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width left after the logo and icons, so long names
        // and titles are cut with an ellipsis instead of pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            Text(
                channel.cleanName,
                color = if (isPlaying) RedNeon else TextPrimary,
                fontSize = 14.sp,
                fontWeight = if (isPlaying) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The second line shows the programme title when there is one, otherwise the category
            // in muted colour. For example, with program null and category "Sports", it shows
            // "Sports" in TextMuted.
            Text(
                program?.title ?: channel.category,
                color = if (program != null) TextSecondary else TextMuted,
                fontSize = 11.5.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The equalizer icon marks the playing row, alongside the elevated background and the red
        // bold name.
        if (isPlaying) {
            Icon(Icons.Default.Equalizer, "Đang phát", Modifier.size(18.dp), tint = RedNeon)
        }
        // The calendar button only reports the tap through onScheduleClick; opening the schedule
        // is left to the caller.
        IconButton(onClick = onScheduleClick) {
            Icon(Icons.Default.CalendarToday, "Lịch phát sóng", Modifier.size(18.dp), tint = TextSecondary)
        }
        // Icon, description and tint are all read from channel.isFavorite at composition. The row
        // shows a new state only once it receives a Channel whose flag has changed.
        IconButton(onClick = onFavoriteClick) {
            Icon(
                if (channel.isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                if (channel.isFavorite) "Bỏ yêu thích" else "Thêm vào yêu thích",
                tint = if (channel.isFavorite) RedNeon else TextSecondary
            )
        }
    }
}
