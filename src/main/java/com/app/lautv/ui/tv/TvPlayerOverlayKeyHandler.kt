/*
 * Handles key presses on the player overlay and returns whether each press was consumed. Every
 * key-down first reports user activity through userInteractionKey. Digit keys build a shared
 * number buffer, and a delayed coroutine then jumps to that 1-based list position. Other keys
 * depend on whether the OSD is shown. With the OSD shown, only back, escape and aspect-ratio keys
 * are handled here. With it hidden, D-pad and enter keys become channel shortcuts or open the OSD.
 */
package com.app.lautv.ui.tv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import com.app.lautv.data.model.Channel
import com.app.lautv.player.TVStreamPlayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class TvPlayerOverlayKeyHandler(
    private val coroutineScope: CoroutineScope,
    private val player: TVStreamPlayer,
    private val allChannels: List<Channel>,
    private val onSelectNewChannel: (Channel) -> Unit,
    private val userInteractionKey: MutableState<Long>,
    private val channelNumberBuffer: MutableState<String>,
    private val channelNumberJob: MutableState<Job?>,
    private val showOsd: MutableState<Boolean>,
    private val channel: Channel
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        if (nativeEvent.action == NativeKeyEvent.ACTION_DOWN) {
            tvPlayerOverlayOnUserActivity(userInteractionKey)
            val keyCode = nativeEvent.keyCode
            // Handle numeric entry
            if (keyCode in NativeKeyEvent.KEYCODE_0..NativeKeyEvent.KEYCODE_9) {
                // Key codes 0 through 9 are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
                val digit = keyCode - NativeKeyEvent.KEYCODE_0
                channelNumberBuffer.value = channelNumberBuffer.value + digit
                // Cancel previous jump job if any
                channelNumberJob.value?.cancel()
                // Each digit cancels the pending jump and restarts the wait, so pressing 1 then 2
                // within 1.3 seconds gives one jump to channel 12.
                channelNumberJob.value = coroutineScope.launch {
                    delay(1300) // wait 1.3s for additional numbers
                    // Leading zeros drop out, so "05" gives 5. An empty or overflowing buffer
                    // gives null.
                    val targetNumber = channelNumberBuffer.value.toIntOrNull()
                    if (targetNumber != null) {
                        // Find channel by index starting from 1 (e.g. 12 goes to the 12th channel in list)
                        if (targetNumber in 1..allChannels.size) {
                            val targetChannel = allChannels[targetNumber - 1]
                            onSelectNewChannel(targetChannel)
                        }
                    }
                    // The buffer is cleared after every wait, matched or not, so the next digit
                    // starts a fresh number.
                    channelNumberBuffer.value = ""
                }
                return true
            }

            // Handle D-Pad and functional buttons
            if (showOsd.value) {
                // If OSD is shown, let the inner D-pad handle navigation. Let BACK dismiss it.
                when (keyCode) {
                    NativeKeyEvent.KEYCODE_BACK, NativeKeyEvent.KEYCODE_ESCAPE -> {
                        showOsd.value = false
                        return true
                    }
                    // The aspect ratio changes while the OSD stays open.
                    NativeKeyEvent.KEYCODE_MENU, NativeKeyEvent.KEYCODE_PROG_YELLOW -> {
                        player.cycleAspectRatio()
                        return true
                    }
                }
            } else {
                // OSD hidden, bind D-Pad to immediate action shortcuts
                when (keyCode) {
                    NativeKeyEvent.KEYCODE_MENU, NativeKeyEvent.KEYCODE_PROG_YELLOW -> {
                        player.cycleAspectRatio()
                        showOsd.value = true
                        return true
                    }
                    NativeKeyEvent.KEYCODE_DPAD_UP -> {
                        // The handler looks for the playing channel again on each press. At the
                        // first channel (0) or when it is not found (-1), nothing changes, but the
                        // key is still consumed.
                        val curIdx = allChannels.indexOfFirst { it.id == channel.id }
                        if (curIdx > 0) {
                            onSelectNewChannel(allChannels[curIdx - 1])
                        }
                        return true
                    }
                    NativeKeyEvent.KEYCODE_DPAD_DOWN -> {
                        val curIdx = allChannels.indexOfFirst { it.id == channel.id }
                        // The -1 check stops a missing channel from jumping to the first entry.
                        if (curIdx != -1 && curIdx < allChannels.size - 1) {
                            onSelectNewChannel(allChannels[curIdx + 1])
                        }
                        return true
                    }
                    NativeKeyEvent.KEYCODE_ENTER, NativeKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        showOsd.value = true
                        return true
                    }
                    NativeKeyEvent.KEYCODE_DPAD_LEFT, NativeKeyEvent.KEYCODE_DPAD_RIGHT, NativeKeyEvent.KEYCODE_DPAD_CENTER -> {
                        // Show OSD and let its internal D-Pad controls handle the movement/focus
                        showOsd.value = true
                        return true
                    }
                }
            }
        }
        // Key-up events and keys not handled above fall through, so other handlers such as the
        // OSD's own D-pad controls can receive them.
        return false
    }
}
