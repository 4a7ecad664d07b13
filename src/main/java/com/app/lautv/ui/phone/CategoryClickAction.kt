/*
 * Handles a category tab click by selecting that category and scrolling the channel list back to
 * its first item.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.app.lautv.data.model.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CategoryClickAction(private val cat: Category, private val scope: CoroutineScope, private val selectedCategory: MutableState<String?>, private val channelListState: LazyListState) : () -> Unit {
    override fun invoke() {
        // Tapping the category that is already selected does nothing, so the current scroll
        // position is kept.
        if (selectedCategory.value != cat.id) {
            selectedCategory.value = cat.id
            scope.launch { ScrollChannelListToTop(channelListState).invoke() }
        }
    }
}
