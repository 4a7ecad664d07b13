/*
 * Ignores its argument and always returns null, whatever it is given.
 */
package com.app.lautv.ui.tv

object TvNullContentType : (Any?) -> Nothing? {
    override fun invoke(_ignored_: Any?) = null
}
