/*
 * Wraps one channel's playback as a no-argument callback that starts the stream and then records
 * the play by channel id.
 */
package com.app.lautv.ui.phone

import com.app.lautv.data.model.Channel
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer

internal class PlayChannelAction(
    private val player: TVStreamPlayer,
    private val channel: Channel,
    private val repository: TVRepository,
) : () -> Unit {
    override fun invoke() {
        player.playChannel(channel)
        repository.recordChannelPlayed(channel.id)
    }
}
