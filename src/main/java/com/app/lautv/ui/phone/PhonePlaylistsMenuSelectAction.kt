/*
 * A no-argument menu action that, when run, hands the bound playlist's id to onSelectPlaylist.
 */
package com.app.lautv.ui.phone

import com.app.lautv.data.model.PlaylistSource

internal class PhonePlaylistsMenuSelectAction(
    private val onSelectPlaylist: (String) -> Unit,
    private val playlist: PlaylistSource
) : Function0<Unit> {
    override fun invoke() {
        onSelectPlaylist(playlist.id)
    }
}
