/*
 * Turns an item key function into an index-based key; an out-of-range index throws.
 */
package com.app.lautv.ui.phone

/**
 * `key` factory the football sub-tab row's items use to derive a per-item key from
 * the index.
 */
internal class FootballSubTabKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
