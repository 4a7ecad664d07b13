/*
 * Maps an index to its item, then through the content type function; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package com.app.lautv.ui.phone

/**
 * `contentType` factory the category-chip lazy list items use to derive a content
 * type tag from the index.
 */
internal class ChipItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
