/*
 * Click path that matches the key handler: clicking a playlist row sends its source id to
 * onSelect.
 */
package com.app.lautv.ui.tv

import com.app.lautv.data.model.PlaylistSource

internal class TvPlaylistSwitchClickHandler(
    private val onSelect: (String) -> Unit,
    private val source: PlaylistSource,
) : () -> Unit {
    override fun invoke() {
        onSelect(source.id)
    }
}
