/*
 * A singleton lambda that returns null as every item's content type.
 */
package com.app.lautv.ui.phone

/**
 * `contentType` default value for the second lazy list's items: no content type.
 */
internal object ListNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
