/*
 * Turns a per-item key function into a key lookup by index.
 */
package com.app.lautv.ui.tv

internal class TvLeftSidebarItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
