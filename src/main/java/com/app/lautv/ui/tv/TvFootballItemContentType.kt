/*
 * Turns a per-item content type function into an index lookup over items.
 */
package com.app.lautv.ui.tv

class TvFootballItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(idx: Int) = contentType(items[idx])
}
