/*
 * The inside of one playlist card: its name, kind and channel count, then the activate button (or
 * an "in use" mark on the active playlist), the refresh icon and the delete button. Each control
 * hands the card's source to its callback.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.lautv.data.model.PlaylistSource
import com.app.lautv.data.model.PlaylistType
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary

/**
 * Keeps no state of its own: isActive comes from the caller, and each callback gets the same
 * source object the card was built with rather than an index, so the caller needs no lookup to
 * know which playlist was tapped.
 */
@Composable
internal fun PlaylistCardContent(
    source: PlaylistSource,
    isActive: Boolean,
    onRefresh: (PlaylistSource) -> Unit,
    onSelect: (PlaylistSource) -> Unit,
    onDeleteClick: (PlaylistSource) -> Unit,
) {
    Column(Modifier.padding(14.dp)) {
        // One line only, so a long name is cut with an ellipsis instead of pushing the button row
        // further down the card.
        Text(source.name, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Joins the kind label from the private label property with the channel count; for
        // example, an Xtream source with 120 channels reads "Xtream Codes • 120 kênh".
        Text(
            "${source.type.label} • ${source.channelCount} kênh",
            color = TextSecondary,
            fontSize = 11.sp
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Only one of the two appears: the active playlist shows a text mark in place of the
            // activate button, so it offers no way to be activated again from its own card.
            if (isActive) {
                Text("✓ Đang sử dụng", color = RedNeon, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            } else {
                Button(
                    onClick = { onSelect(source) },
                    colors = ButtonDefaults.buttonColors(containerColor = RedPrimary),
                    content = ComposableSingletonsPhoneScreens.activateButtonContent
                )
            }
            // Refresh and delete are shown on every card, whether it is active or not.
            IconButton(onClick = { onRefresh(source) }, content = ComposableSingletonsPhoneScreens.refreshSmallIcon)
            TextButton(
                onClick = { onDeleteClick(source) },
                colors = ButtonDefaults.textButtonColors(contentColor = TextSecondary),
                content = ComposableSingletonsPhoneScreens.deleteButtonContent
            )
        }
    }
}

/**
 * The when lists each PlaylistType constant and has no else branch, so a new constant added to the
 * enum stops this from compiling until it is given a label here.
 */
private val PlaylistType.label: String
    get() = when (this) {
        PlaylistType.M3U_URL -> "M3U URL"
        PlaylistType.M3U_FILE -> "Tệp M3U"
        PlaylistType.M3U_PATH -> "Đường dẫn M3U"
        PlaylistType.XTREAM -> "Xtream Codes"
        PlaylistType.MAC_PORTAL -> "MAC Portal"
    }
