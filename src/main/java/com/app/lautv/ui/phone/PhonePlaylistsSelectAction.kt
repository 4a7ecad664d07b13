/*
 * Binds a playlist to a callback as a no-argument action that passes the playlist's id to
 * onSelectPlaylist.
 */
package com.app.lautv.ui.phone

import com.app.lautv.data.model.PlaylistSource

internal class PhonePlaylistsSelectAction(
    private val onSelectPlaylist: (String) -> Unit,
    private val playlist: PlaylistSource
) : Function0<Unit> {
    override fun invoke() {
        onSelectPlaylist(playlist.id)
    }
}
