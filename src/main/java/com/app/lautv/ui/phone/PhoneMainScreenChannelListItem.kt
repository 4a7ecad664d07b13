/*
 * Renders one channel row of a lazy list. The row gets the channel's current EPG program only once
 * the EPG-loaded state is true, and null before then. The row is marked as playing when the id of
 * the currently playing channel equals this channel's id. The play, favourite and schedule handlers
 * are built from action classes and remembered.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.app.lautv.data.model.Channel
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer

@Composable
fun LazyItemScope.PhoneMainScreenChannelListItem(
    index: Int,
    items: List<Channel>,
    repository: TVRepository,
    player: TVStreamPlayer,
    isEpgLoaded: State<Boolean>,
    currentPlayingChannel: State<Channel?>,
    selectedEpgChannel: MutableState<Channel?>,
) {
    val channel = items[index]
    // This read of the state value makes the row recompose when EPG loading finishes, so the
    // program appears without any other trigger.
    val program = if (isEpgLoaded.value) {
        repository.getCurrentEpgProgram(channel)
    } else {
        null
    }
	    PhoneChannelItem(
	        channel = channel,
	        isPlaying = currentPlayingChannel.value?.id == channel.id,
	        program = program,
	        onClick = remember(player, channel, repository) {
	            PlayChannelAction(player, channel, repository)
	        },
	        onFavoriteClick = remember(repository, channel) {
	            ToggleFavoriteAction(repository, channel)
	        },
	        onScheduleClick = remember(channel) {
	            SelectEpgChannelAction(channel, selectedEpgChannel)
	        }
	    )
}
