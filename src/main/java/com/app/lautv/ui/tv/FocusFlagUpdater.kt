/*
 * Builds a focus-change callback that copies whether the element holds focus into a shared mutable
 * Boolean state.
 */
package com.app.lautv.ui.tv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal fun FocusFlagUpdater(
    isFocused: MutableState<Boolean>
): (FocusState) -> Unit = { fs -> isFocused.value = fs.isFocused }
