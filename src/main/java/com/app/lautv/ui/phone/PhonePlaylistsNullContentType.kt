/*
 * Maps every playlist item to null, whatever the item is, for use as a content type.
 */
package com.app.lautv.ui.phone

val PhonePlaylistsNullContentType = object : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
