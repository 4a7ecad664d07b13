/*
 * A key function that ignores its argument and always returns null.
 */
package com.app.lautv.ui.tv

internal object TvLeftSidebarNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
