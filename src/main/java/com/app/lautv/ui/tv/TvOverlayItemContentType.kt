/*
 * Gives every channel item the same null content type.
 */
package com.app.lautv.ui.tv

import com.app.lautv.data.model.Channel

/** Same (null) content type for all channel items. */
class TvOverlayItemContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws for an index outside the list.
        items[index]
        return null
    }
}
