/*
 * Turns an item key function into an index-based key; an out-of-range index throws.
 */
package com.app.lautv.ui.phone

/**
 * `key` factory the second lazy list's items use to derive a per-item key from
 * the index.
 */
internal class ListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
