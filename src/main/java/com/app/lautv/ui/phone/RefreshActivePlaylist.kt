/*
 * Starts the repository's active-playlist refresh in a new coroutine and returns without waiting
 * for it.
 */
package com.app.lautv.ui.phone

import com.app.lautv.data.repository.TVRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.refreshActivePlaylist(repository: TVRepository) {
    launch { repository.refreshActivePlaylist() }
}
