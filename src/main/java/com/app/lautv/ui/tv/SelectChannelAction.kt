/*
 * Click counterpart of the confirm keys: it hands the channel to onSelectNewChannel, then hides
 * the on-screen row.
 */
package com.app.lautv.ui.tv

import androidx.compose.runtime.MutableState
import com.app.lautv.data.model.Channel

class SelectChannelAction(
    private val onSelectNewChannel: (Channel) -> Unit,
    private val channel: Channel,
    private val showOsd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onSelectNewChannel(channel)
        showOsd.value = false
    }
}
