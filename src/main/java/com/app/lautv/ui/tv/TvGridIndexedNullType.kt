/*
 * Maps every index of the list to null, whatever item sits there.
 */
package com.app.lautv.ui.tv

class TvGridIndexedNullType(private val items: List<Any?>) : (Int) -> Any? {
    // The item is still read so that an invalid index fails as it would in the list
    override fun invoke(idx: Int) = items[idx].let { null }
}
