/*
 * Picks a playlist from the keyboard or remote. Only the press of a select-type key sends the
 * source id to onSelect. Every other event is left for other handlers.
 */
package com.app.lautv.ui.tv

import androidx.compose.ui.input.key.KeyEvent

import com.app.lautv.data.model.PlaylistSource

/**
 * Pembantu onKeyEvent untuk senarai playlist — pilih playlist pada DPAD_CENTER, ENTER atau NUMPAD_ENTER.
 */
internal class TvPlaylistSwitchKeyHandler(
    private val onSelect: (String) -> Unit,
    private val source: PlaylistSource,
) : (KeyEvent) -> Boolean {
    /**
     * Reads the underlying Android event to check its action and key code.
     */
    override fun invoke(keyEvent: KeyEvent): Boolean = onKeyEvent(keyEvent.nativeKeyEvent)

    private fun onKeyEvent(event: android.view.KeyEvent): Boolean {
        // Only the down action counts, so one press selects once and the matching up event falls
        // through with false.
        if (event.action == android.view.KeyEvent.ACTION_DOWN &&
            (event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER)
        ) {
            onSelect(source.id)
            // Returning true uses up the event so no other handler acts on it.
            return true
        }
        return false
    }
}
