/*
 * Emits one card per playlist source into a lazy list and highlights the card whose id equals the
 * active id. Tapping the card selects its source, and the refresh, select and delete callbacks
 * also pass down to PlaylistCardContent for its inner controls.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.app.lautv.data.model.PlaylistSource
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.BgSurface
import com.app.lautv.theme.RedNeon

internal fun LazyListScope.playlistItems(
    items: List<PlaylistSource>,
    activePlaylistId: String,
    onSelectPlaylist: (PlaylistSource) -> Unit,
    onRefreshPlaylist: (PlaylistSource) -> Unit,
    onDeleteClick: (PlaylistSource) -> Unit,
) {
    items(items.size, PhonePlaylistsItemKey({ (it as PlaylistSource).id }, items), PhonePlaylistsItemContentType(PhonePlaylistsNullContentType, items)) { index ->
        val source = items[index]
        val isActive = source.id == activePlaylistId
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable { onSelectPlaylist(source) },
            shape = RoundedCornerShape(14.dp),
            colors =
                CardDefaults.cardColors(
                    containerColor = if (isActive) Color(0xFF221115) else BgSurface,
                ),
            // The active playlist gets a thicker neon border.
            border =
                BorderStroke(
                    if (isActive) 1.5.dp else 1.dp,
                    if (isActive) RedNeon else BorderSubtle,
                ),
        ) {
            // The same isActive value reaches the inner content, so its styling stays in step with
            // the card's fill and border.
            PlaylistCardContent(
                source = source,
                isActive = isActive,
                onRefresh = onRefreshPlaylist,
                onSelect = onSelectPlaylist,
                onDeleteClick = onDeleteClick,
            )
        }
    }
}
