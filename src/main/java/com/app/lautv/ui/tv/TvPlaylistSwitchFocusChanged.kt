/*
 * Copies each focus change of a playlist row into a shared flag, so the row can restyle itself
 * while focused.
 */
package com.app.lautv.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Pembantu onFocusChanged untuk senarai playlist dalam dialog.
 * Menyimpan keadaan fokus item.
 */
internal class TvPlaylistSwitchFocusChanged(
    private val isFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
    }
}
