/*
 * Supplies a reusable close icon, 18dp wide and tinted with the theme's secondary text color, with
 * "Tutup" as its accessibility description, and the schedule dialog that uses it.
 */
package com.app.lautv.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.cleanName
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.theme.BgSurface
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Because it is a stored lambda, it can be passed wherever a composable content slot is expected.
 */
internal val closeIconContent: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Tutup", Modifier.size(18.dp), TextSecondary)
}

/**
 * Lists the channel's programmes of the day (getDailySchedule) with their times; the one on air is
 * marked. Opened by the screens' selected-EPG-channel state, closed through onDismiss.
 */
@Composable
fun EpgScheduleDialog(channel: Channel, repository: TVRepository, onDismiss: () -> Unit) {
    val programs = remember(channel) { repository.getDailySchedule(channel) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val now = System.currentTimeMillis()
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = BgSurface, modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(channel.cleanName, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = closeIconContent)
                }
                if (programs.isEmpty()) {
                    Text("Không có lịch phát sóng", color = TextSecondary, fontSize = 13.sp)
                }
                LazyColumn {
                    items(programs) { program ->
                        val onAir = now >= program.startTimeEpoch && now < program.endTimeEpoch
                        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            Text(
                                timeFormat.format(Date(program.startTimeEpoch)) + " - " + timeFormat.format(Date(program.endTimeEpoch)),
                                color = if (onAir) RedNeon else TextSecondary, fontSize = 12.sp, modifier = Modifier.width(96.dp)
                            )
                            Text(program.title, color = TextPrimary, fontSize = 13.sp, fontWeight = if (onAir) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
        }
    }
}
