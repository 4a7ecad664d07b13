/*
 * Builds one channel card in the overlay row from the shared list, the playing channel and shared
 * focus and OSD state. Each call reads the channel at the index, remembers a focus flag and
 * derives colours, border, size and scale from that flag and whether the channel is playing. It
 * attaches focus requesters, a focus listener, a key handler and a click handler, then draws the
 * card inside a clickable Surface. Focus requesters are kept in a map shared across items, keyed
 * by channel id.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.EpgProgram
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary

import kotlinx.coroutines.CoroutineScope

/**
 * Content of one channel item in the player overlay's channel row.
 * The focused item is raised and scaled up; the playing channel gets its own colours.
 */
class TvOverlayItemContent(
    private val items: List<Channel>,
    private val selectedChannel: Channel,
    private val activeChannelFocusRequester: FocusRequester,
    private val onSelectNewChannel: (Channel) -> Unit,
    private val focusManager: FocusManager,
    private val currentEpg: EpgProgram?,
    private val allChannels: List<Channel>,
    private val coroutineScope: CoroutineScope,
    private val osdRowState: LazyListState,
    private val channelFocusRequesters: MutableMap<String, FocusRequester>,
    private val epgButtonFocusRequester: FocusRequester,
    private val aspectButtonFocusRequester: FocusRequester,
    private val userInteractionKey: MutableState<Long>,
    private val showOsd: MutableState<Boolean>,
) {
    /**
     * Must run inside a lazy list item, since the remembered values are tied to that item's place
     * in composition.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        // Matched by id, so a different Channel object with the same id still counts as playing.
        val isActive = channel.id == selectedChannel.id
        // Remembered without keys, so it lives as long as this item stays composed and is only
        // written by the focus listener below.
        val isFocusedState = remember { mutableStateOf(false) }
        val shape = RoundedCornerShape(10.dp)
        // Focus wins over playing. A focused playing channel shows the focus colour, and the
        // playing colour shows only when it is not focused.
        val containerColor = when {
            isFocusedState.value -> RedPrimary
            isActive -> Color(0xFF2B1115)
            else -> BgElevated
        }
        // The border follows the same order: focus first, then playing, then the default.
        val border = when {
            isFocusedState.value -> BorderStroke(2.dp, RedNeon)
            isActive -> BorderStroke(1.5.dp, RedNeon.copy(alpha = 0.7f))
            else -> BorderStroke(1.dp, BorderSubtle)
        }
        // Scale changes drawing only, not layout. A focused card draws at about 196 by 59 dp (185
        // and 56 times 1.06) but still takes 185 by 56 dp, so its neighbours do not move. The
        // zIndex of 10 draws it over them. Only the playing item gets the shared active-channel
        // requester. Every item also gets its own requester from the map, made once per id by
        // getOrPut and reused on later compositions.
        val focusModifier = Modifier
            .width(185.dp)
            .height(56.dp)
            .zIndex(if (isFocusedState.value) 10f else 0f)
            .scale(if (isFocusedState.value) 1.06f else 1f)
            .then(if (isActive) Modifier.focusRequester(activeChannelFocusRequester) else Modifier)
            .focusRequester(channelFocusRequester(channel.id))
        // Needs no keys because it only writes the remembered flag, which stays the same object.
        val onFocusChanged = remember {
            { focusState: FocusState -> isFocusedState.value = focusState.isFocused }
        }
        val withFocusChanged = focusModifier.onFocusChanged(onFocusChanged)
        // Rebuilt only when one of these keys changes. The EPG and aspect requesters,
        // userInteractionKey and showOsd are not keys, so the handler keeps the values it was
        // built with until a key changes.
        val onKeyEvent = remember(
            onSelectNewChannel,
            channel,
            focusManager,
            currentEpg,
            allChannels,
            coroutineScope,
            osdRowState,
        ) {
            TvOverlayItemKeyHandler(
                onSelectNewChannel,
                channel,
                focusManager,
                currentEpg,
                epgButtonFocusRequester,
                aspectButtonFocusRequester,
                allChannels,
                coroutineScope,
                userInteractionKey,
                showOsd,
                osdRowState,
            )
        }
        val modifier = withFocusChanged.onKeyEvent(onKeyEvent)
        // Rebuilt only when the callback or channel changes; showOsd is captured as given.
        val onClick = remember(onSelectNewChannel, channel) {
            SelectChannelAction(onSelectNewChannel, channel, showOsd)
        }
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            color = containerColor,
            border = border,
        ) {
            // Gets the focus state object itself, not its value, so the card reads focus directly.
            ChannelRow(isActive, channel, isFocusedState, index)()
        }
    }

    /** Focus requester kept per channel id. */
    private fun channelFocusRequester(channelId: String): FocusRequester =
        channelFocusRequesters.getOrPut(channelId) { FocusRequester() }
}
