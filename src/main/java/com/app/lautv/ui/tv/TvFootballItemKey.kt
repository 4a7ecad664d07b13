/*
 * Turns a per-item key function into an index lookup over items.
 */
package com.app.lautv.ui.tv

class TvFootballItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(idx: Int) = key(items[idx])
}
