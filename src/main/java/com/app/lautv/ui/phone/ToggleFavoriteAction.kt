/*
 * A no-argument callback that toggles one channel's favorite flag in the repository, keyed by its
 * id.
 */
package com.app.lautv.ui.phone

import com.app.lautv.data.model.Channel
import com.app.lautv.data.repository.TVRepository

internal class ToggleFavoriteAction(
    private val repository: TVRepository,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        repository.toggleFavorite(channel.id)
    }
}
