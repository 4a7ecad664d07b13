/*
 * Turns a key function that takes an index and a channel into a lookup by index alone, over a
 * fixed channel list.
 */
package com.app.lautv.ui.tv

import com.app.lautv.data.model.Channel

/** Key per channel item, built from its index and the channel at that index. */
class TvOverlayItemKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
