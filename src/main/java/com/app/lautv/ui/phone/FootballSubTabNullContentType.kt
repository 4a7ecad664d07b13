/*
 * A singleton lambda that returns null as every item's content type.
 */
package com.app.lautv.ui.phone

/**
 * `contentType` default value for the football sub-tab row's items: no content type.
 */
internal object FootballSubTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
