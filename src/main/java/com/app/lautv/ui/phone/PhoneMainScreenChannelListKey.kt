/*
 * Turns an item-based key function into an index-based one: it looks up items[index] and passes
 * that item to the key function.
 */
package com.app.lautv.ui.phone

class PhoneMainScreenChannelListKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
