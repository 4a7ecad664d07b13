/*
 * Turns a per-item content-type function into a content-type lookup by index over items.
 */
package com.app.lautv.ui.tv

internal class TvLeftSidebarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
