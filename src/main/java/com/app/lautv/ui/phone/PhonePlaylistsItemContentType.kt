/*
 * Adapts an item-based content-type function to an index by applying it to items[index]. An
 * out-of-range index throws.
 */
package com.app.lautv.ui.phone

class PhonePlaylistsItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
