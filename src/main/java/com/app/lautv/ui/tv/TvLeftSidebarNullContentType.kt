/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.app.lautv.ui.tv

internal object TvLeftSidebarNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
