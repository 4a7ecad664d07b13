/*
 * Wraps a span function that takes the scope, index and item. The grid supplies only the scope and
 * index, so the item is looked up from items by index before the wrapped function is called.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TvGridIndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, idx: Int): GridItemSpan = span(scope, idx, items[idx])
}
