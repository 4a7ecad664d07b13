/*
 * A no-argument callback that writes its channel into shared Compose state, so readers of that
 * selection recompose.
 */
package com.app.lautv.ui.phone

import androidx.compose.runtime.MutableState
import com.app.lautv.data.model.Channel

internal class SelectEpgChannelAction(
    private val channel: Channel,
    private val selectedEpgChannel: MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        selectedEpgChannel.value = channel
    }
}
