/*
 * Builds the card for one channel in the main-screen grid. It looks up the channel by position and
 * fetches its current EPG program only after EPG data has loaded. The card is marked selected when
 * its id matches the playing channel, and it is wired to play and select actions. The shared
 * states are read during composition, so the card recomposes when they change.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.app.lautv.data.model.Channel
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer
import com.app.lautv.ui.phone.ToggleFavoriteAction

/**
 * Grid item content for the channel at a given index on the main screen.
 */
class TvMainScreenChannelItem(
    private val items: List<Channel>,
    private val repository: TVRepository,
    private val player: TVStreamPlayer,
    private val isEpgLoaded: State<Boolean>,
    private val currentPlayingChannel: State<Channel?>,
    private val isPlayingFullscreen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val channel = items[index]
        val epgProgram = if (isEpgLoaded.value) {
            repository.getCurrentEpgProgram(channel)
        } else {
            null
        }
        
        // Position shown to the viewer starts at 1, so the item at index 0 is channel 1.
        val channelNumber = index + 1
        val isSelected = currentPlayingChannel.value?.id == channel.id
        
        // Keyed on player, channel and repository, so the action object is rebuilt only when one
        // of them changes; isPlayingFullscreen is not a key.
        val onPlayChannel = remember(player, channel, repository) {
            PlayChannelAction(player, channel, repository, isPlayingFullscreen)
        }
        val onToggleFavorite = remember(repository, channel) {
            ToggleFavoriteAction(repository, channel)
        }

        TvChannelCard(
            channel = channel,
            channelNumber = channelNumber,
            isSelected = isSelected,
            epgProgram = epgProgram,
            onPlay = onPlayChannel,
            onToggleFavorite = onToggleFavorite
        )
    }
}
