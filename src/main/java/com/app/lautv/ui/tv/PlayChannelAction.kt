/*
 * Builds a click callback that starts playback of a channel, records the play in the repository by
 * channel id, and switches to fullscreen.
 */
package com.app.lautv.ui.tv

import androidx.compose.runtime.MutableState

import com.app.lautv.data.model.Channel
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer

/**
 * Nothing runs when the lambda is built, only when it is invoked, and fullscreen is set last,
 * after playback has been requested.
 */
internal fun PlayChannelAction(
    player: TVStreamPlayer,
    ch: Channel,
    repository: TVRepository,
    isPlayingFullscreen: MutableState<Boolean>
): () -> Unit = {
    player.playChannel(ch)
    repository.recordChannelPlayed(ch.id)
    isPlayingFullscreen.value = true
}
