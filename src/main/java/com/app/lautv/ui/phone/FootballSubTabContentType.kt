/*
 * Looks up items[index] and passes it to contentType, returning whatever tag that function gives,
 * null included.
 */
package com.app.lautv.ui.phone

/** `contentType` factory the football sub-tab row's items use to derive a content type tag from the index. */
internal class FootballSubTabContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
