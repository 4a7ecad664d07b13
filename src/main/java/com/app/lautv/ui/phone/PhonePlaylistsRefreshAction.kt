/*
 * Binds a playlist to a refresh callback as a no-argument action that calls onRefreshPlaylist with
 * the playlist's id.
 */
package com.app.lautv.ui.phone

import com.app.lautv.data.model.PlaylistSource

internal class PhonePlaylistsRefreshAction(
    private val onRefreshPlaylist: (String) -> Unit,
    private val playlist: PlaylistSource
) : Function0<Unit> {
    override fun invoke() {
        onRefreshPlaylist(playlist.id)
    }
}
