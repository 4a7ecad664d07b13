/*
 * Adapts an item key function to the index-based form; an out-of-range index throws.
 */
package com.app.lautv.ui.phone

/**
 * `key` factory the category-chip lazy list items use to derive a per-item key
 * from the index.
 */
internal class ChipItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
