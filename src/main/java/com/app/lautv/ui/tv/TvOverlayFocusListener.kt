/*
 * Copies each focus change into shared state, so other composables can react to whether the
 * element holds focus.
 */
package com.app.lautv.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class TvOverlayFocusListener(
    private val isFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
    }
}
