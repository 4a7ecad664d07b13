/*
 * Passes both the index and the item at that index to the key function.
 */
package com.app.lautv.ui.tv

class TvGridIndexedKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(idx: Int) = key(idx, items[idx])
}
