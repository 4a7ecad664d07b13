/*
 * Handles remote-control keys for one channel entry in the player's on-screen channel row, and
 * returns whether each key event was consumed. Every key-down first passes userInteractionKey to
 * tvPlayerOverlayOnUserActivity. After that, up moves focus toward the overlay buttons, a confirm
 * key selects the channel and hides the row, and left or right scrolls the row by one item while
 * still letting focus move.
 */
package com.app.lautv.ui.tv

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.EpgProgram
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TvOverlayItemKeyHandler(
    private val onSelectNewChannel: (Channel) -> Unit,
    private val channel: Channel,
    private val focusManager: FocusManager,
    private val currentEpg: EpgProgram?,
    private val epgButtonFocusRequester: FocusRequester,
    private val aspectButtonFocusRequester: FocusRequester,
    private val allChannels: List<Channel>,
    private val coroutineScope: CoroutineScope,
    private val userInteractionKey: MutableState<Long>,
    private val showOsd: MutableState<Boolean>,
    private val osdRowState: LazyListState
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Key-up events skip straight to return false, so only the press acts.
        if (keyEvent.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            tvPlayerOverlayOnUserActivity(userInteractionKey)
            
            when (keyEvent.nativeKeyEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    // moveFocus returns false when nothing focusable lies upward. Focus then goes
                    // to the EPG button if a current programme exists, otherwise to the aspect
                    // button. Exceptions from requestFocus are swallowed, and the key is consumed
                    // either way.
                    if (!focusManager.moveFocus(FocusDirection.Up)) {
                        try {
                            if (currentEpg != null) epgButtonFocusRequester.requestFocus()
                            else aspectButtonFocusRequester.requestFocus()
                        } catch (e: Exception) {}
                    }
                    return true
                }
                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                AndroidKeyEvent.KEYCODE_ENTER,
                AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    onSelectNewChannel(channel)
                    showOsd.value = false
                    return true
                }
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Scroll list further left
                    val currentIdx = allChannels.indexOfFirst { it.id == channel.id }
                    // A channel at index 0 has no left neighbour, and one missing from the list
                    // (-1) also fails this test. Returning false lets the focus system move left
                    // too.
                    if (currentIdx > 0) {
                        coroutineScope.launch { TvOverlayScrollPrevious(osdRowState, currentIdx).scrollPrevious() }
                    }
                    return false
                }
                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Scroll list further right
                    val currentIdx = allChannels.indexOfFirst { it.id == channel.id }
                    // With 5 channels, index 4 fails 4 < 4 and nothing scrolls; index 2 animates
                    // to item 3.
                    if (currentIdx != -1 && currentIdx < allChannels.size - 1) {
                        coroutineScope.launch { TvOverlayScrollNext(osdRowState, allChannels, currentIdx).scrollNext() }
                    }
                    return false
                }
            }
        }
        return false
    }
}
