/*
 * A shared singleton lambda that maps any item to a null content type.
 */
package com.app.lautv.ui.phone

/**
 * `contentType` default value for the category-chip lazy list items: no content type.
 */
internal object ChipNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
