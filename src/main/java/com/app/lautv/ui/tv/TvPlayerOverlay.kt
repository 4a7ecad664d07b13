/*
 * The full-screen player of the TV layout: the video in a media3 PlayerView, the remote's keys
 * (TvPlayerOverlayKeyHandler; back with the OSD hidden leaves full screen) and the OSD, shown on
 * demand and hidden again after OSD_TIMEOUT_MS without user activity. The OSD holds the channel's
 * name, its current programme with the schedule (EPG) button, the aspect button and the row of the
 * grid's channels; a typed channel number shows at the top right until it is used.
 */
package com.app.lautv.ui.tv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.cleanName
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary
import com.app.lautv.ui.common.EpgScheduleDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Milliseconds the OSD stays up after it is shown or after the last change to userInteractionKey.
 * The hide effect below is keyed on both values, so either change restarts the full 5,000 ms wait.
 */
internal const val OSD_TIMEOUT_MS = 5_000L

/**
 * Builds its handlers once per channel and channel list, and keeps the OSD, focus and dialog state
 * in remembered holders. The video surface, key routing, OSD and schedule dialog all read and
 * write those same holders. isPlayingFullscreen is written here only on back or escape. Otherwise
 * it is handed to PlayChannelAction with each new channel.
 */
@Composable
internal fun TvPlayerOverlay(
    repository: TVRepository,
    player: TVStreamPlayer,
    channel: Channel,
    allChannels: List<Channel>,
    isPlayingFullscreen: MutableState<Boolean>
) {
    val coroutineScope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val resizeMode by player.resizeMode.collectAsState()
    val isBuffering by player.isBuffering.collectAsState()
    val isEpgLoaded by repository.isEpgLoaded.collectAsState()
    val epgUpdated by repository.epgLastUpdatedTime.collectAsState()
    // Nothing remembers the lookup, so it runs again on every recomposition. Reading epgUpdated
    // and isEpgLoaded makes an EPG refresh recompose this function and fetch the programme again.
    // The value stays null until the repository reports the EPG as loaded.
    val currentEpg = key(epgUpdated) { if (isEpgLoaded) repository.getCurrentEpgProgram(channel) else null }

    val showOsd = remember { mutableStateOf(false) }
    // A MutableLongState is also a MutableState<Long>, so it can go straight to
    // tvPlayerOverlayOnUserActivity and the handlers. Only its changes matter, not its value.
    val userInteractionKey = remember { mutableLongStateOf(0L) }
    // The top-right number label is composed only while this string is non-empty.
    val channelNumberBuffer = remember { mutableStateOf("") }
    val channelNumberJob = remember { mutableStateOf<Job?>(null) }
    // A non-null channel opens EpgScheduleDialog for that channel. The dialog's dismiss callback
    // sets it back to null.
    val selectedEpgChannel = remember { mutableStateOf<Channel?>(null) }
    val osdRowState = rememberLazyListState()
    val playerFocusRequester = remember { FocusRequester() }
    val activeChannelFocusRequester = remember { FocusRequester() }
    val epgButtonFocusRequester = remember { FocusRequester() }
    val aspectButtonFocusRequester = remember { FocusRequester() }
    // Remembered with no keys, so the same map survives changes of channel or list. It is shared
    // with every row item through TvOverlayItemContent.
    val channelFocusRequesters = remember { mutableMapOf<String, FocusRequester>() }

    // Keyed only on player and repository. isPlayingFullscreen is a state holder whose reference
    // does not change. Each call builds a fresh PlayChannelAction and invokes it at once.
    val onSelectNewChannel: (Channel) -> Unit = remember(player, repository) {
        { ch -> PlayChannelAction(player, ch, repository, isPlayingFullscreen)() }
    }
    // Rebuilt when the channel or the list changes, so number entry and zapping see the current
    // ones. The scope and state holders it receives are remembered, so they stay the same objects.
    val keyHandler = remember(channel, allChannels) {
        TvPlayerOverlayKeyHandler(
            coroutineScope, player, allChannels, onSelectNewChannel, userInteractionKey,
            channelNumberBuffer, channelNumberJob, showOsd, channel
        )
    }
    // Also keyed on currentEpg, because the item's up-key fallback picks the EPG button only when
    // a programme exists. Without this key, up could aim at a button that is not composed.
    val channelItem = remember(channel, allChannels, currentEpg) {
        TvOverlayItemContent(
            allChannels, channel, activeChannelFocusRequester, onSelectNewChannel, focusManager, currentEpg,
            allChannels, coroutineScope, osdRowState, channelFocusRequesters, epgButtonFocusRequester,
            aspectButtonFocusRequester, userInteractionKey, showOsd
        )
    }

    // Focus follows the OSD: its playing channel while it is shown, the video otherwise.
    LaunchedEffect(showOsd.value) {
        if (showOsd.value) {
            // indexOfFirst gives -1 for a channel not in the list. maxOf turns that into item 0,
            // so the scroll never gets a negative index.
            osdRowState.scrollToItem(maxOf(0, allChannels.indexOfFirst { it.id == channel.id }))
            // Waits one frame so the row can compose the scrolled-to item and attach
            // activeChannelFocusRequester before focus is asked for.
            withFrameNanos { }
            // requestFocus throws if the requester is attached to nothing. runCatching turns that
            // case into a no-op, and focus stays where it was.
            runCatching { activeChannelFocusRequester.requestFocus() }
        } else {
            runCatching { playerFocusRequester.requestFocus() }
        }
    }
    // Each change of either key cancels the running delay and starts a new one. Setting showOsd to
    // false here also runs the effect above, which hands focus back to the player box.
    LaunchedEffect(showOsd.value, userInteractionKey.value) {
        if (showOsd.value) {
            delay(OSD_TIMEOUT_MS)
            showOsd.value = false
        }
    }

    // keyHandler sees every key first. The back or escape branch runs only when keyHandler returns
    // false, and then only on key-down. run is reached only after both tests pass, and it returns
    // true so the key is consumed. focusable makes the box itself a focus target, so
    // playerFocusRequester can take focus when the OSD hides.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onKeyEvent { event ->
                keyHandler(event) || (event.nativeKeyEvent.action == NativeKeyEvent.ACTION_DOWN &&
                    (event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_BACK || event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_ESCAPE) &&
                    run {
                        // Playback stops before the flag flips, so the player is stopped when the
                        // full-screen layout goes away.
                        player.stopPlayback()
                        isPlayingFullscreen.value = false
                        true
                    })
            }
            .focusRequester(playerFocusRequester)
            .focusable()
    ) {
        // factory runs once per view and turns off PlayerView's own controller. onRelease detaches
        // the player so the disposed view no longer holds it.
        AndroidView(
            factory = { context -> PlayerView(context).apply { useController = false } },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                // The ExoPlayer is built once the stream has been probed; reading isBuffering runs
                // this again when the player starts or stops buffering, so the view gets it then.
                if (!isBuffering || view.player == null) view.player = player.exoPlayer
                view.resizeMode = resizeMode
            },
            onRelease = { view -> view.player = null }
        )
        // The label draws on top of the video, whether or not the OSD is shown.
        if (channelNumberBuffer.value.isNotEmpty()) {
            Text(
                channelNumberBuffer.value,
                color = TextPrimary,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(32.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 8.dp)
            )
        }
        if (showOsd.value) {
            // Remembered inside the showOsd branch, so a new formatter is made each time the OSD
            // appears. "HH:mm" is a 24-hour clock in the device's default locale.
            val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.92f))))
                    .padding(top = 48.dp, bottom = 20.dp)
            ) {
                Row(Modifier.padding(horizontal = 32.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // 1-based position in allChannels. The third channel, at index 2, shows as
                        // "3  name". A channel not in the list gives -1 + 1 = 0, and then no
                        // number is shown.
                        val number = allChannels.indexOfFirst { it.id == channel.id } + 1
                        Text(
                            (if (number > 0) "$number  " else "") + channel.cleanName,
                            color = TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold
                        )
                        if (currentEpg != null) {
                            // Date takes milliseconds, so startTimeEpoch and endTimeEpoch are used
                            // as epoch milliseconds. maxLines = 1 stops a long title from pushing
                            // the row taller.
                            Text(
                                "${timeFormat.format(Date(currentEpg.startTimeEpoch))} - ${timeFormat.format(Date(currentEpg.endTimeEpoch))}  ${currentEpg.title}",
                                color = TextSecondary, fontSize = 13.sp, maxLines = 1
                            )
                        }
                    }
                    // The EPG button exists only while currentEpg is non-null. The item key
                    // handler's up fallback tests the same condition.
                    if (currentEpg != null) {
                        TvOsdButton("Lịch phát sóng", epgButtonFocusRequester, userInteractionKey) { selectedEpgChannel.value = channel }
                        Spacer(Modifier.width(10.dp))
                    }
                    // The when covers FILL and ZOOM. Every other mode, RESIZE_MODE_FIT included,
                    // falls to the else label.
                    val aspectLabel = when (resizeMode) {
                        AspectRatioFrameLayout.RESIZE_MODE_FILL -> "Kéo giãn"
                        AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> "Phóng to"
                        else -> "Vừa màn hình"
                    }
                    // cycleAspectRatio changes player.resizeMode. That flows back through
                    // collectAsState and updates this label and the PlayerView's resizeMode
                    // together.
                    TvOsdButton("Tỷ lệ: $aspectLabel", aspectButtonFocusRequester, userInteractionKey) { player.cycleAspectRatio() }
                }
                Spacer(Modifier.height(14.dp))
                LazyRow(
                    state = osdRowState,
                    contentPadding = PaddingValues(horizontal = 32.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The key lambda joins id and index, so channel "a" at index 2 gives "a#2".
                    // Repeated ids still produce distinct keys, which LazyRow needs. Each item's
                    // content comes from the remembered channelItem.
                    items(
                        count = allChannels.size,
                        key = TvOverlayItemKey({ idx, ch -> "${ch.id}#$idx" }, allChannels),
                        contentType = TvOverlayItemContentType(allChannels)
                    ) { index -> channelItem.invoke(this, index) }
                }
            }
        }
    }
    // Composed outside the Box, so the dialog can stay open after the OSD hides or is hidden by
    // its timer.
    selectedEpgChannel.value?.let { ch ->
        EpgScheduleDialog(ch, repository) { selectedEpgChannel.value = null }
    }
}

/** A pill button of the OSD; pressing it also counts as user activity. */
@Composable
private fun TvOsdButton(label: String, focusRequester: FocusRequester, userInteractionKey: MutableState<Long>, onClick: () -> Unit) {
    // TvOverlayFocusListener writes this flag. The fill colour, border width and border colour all
    // switch on it.
    val isFocused = remember { mutableStateOf(false) }
    // Activity is recorded before onClick runs, so the OSD hide timer restarts even if the action
    // changes the screen.
    Surface(
        onClick = {
            tvPlayerOverlayOnUserActivity(userInteractionKey)
            onClick()
        },
        modifier = Modifier
            .height(36.dp)
            .focusRequester(focusRequester)
            .onFocusChanged(TvOverlayFocusListener(isFocused)),
        shape = RoundedCornerShape(18.dp),
        color = if (isFocused.value) RedPrimary else BgElevated,
        border = BorderStroke(if (isFocused.value) 2.dp else 1.dp, if (isFocused.value) RedNeon else BorderSubtle)
    ) {
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
            Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
