/*
 * Binds a playlist to a delete callback, so that invoking the action sends the playlist's id to
 * onDeleteClick.
 */
package com.app.lautv.ui.phone

import com.app.lautv.data.model.PlaylistSource

internal class PhonePlaylistsDeleteAction(
    private val onDeleteClick: (String) -> Unit,
    private val playlist: PlaylistSource
) : Function0<Unit> {
    override fun invoke() {
        onDeleteClick(playlist.id)
    }
}
