/*
 * Adapts an item-based key function to an index: it calls the key function with items[index].
 */
package com.app.lautv.ui.phone

class PhonePlaylistsItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
