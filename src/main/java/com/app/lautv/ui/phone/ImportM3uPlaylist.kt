/*
 * Loads an M3U playlist from a URL through the repository and reports the outcome in a snackbar.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.app.lautv.data.repository.TVRepository

internal suspend fun importM3uPlaylist(
    repository: TVRepository,
    name: String,
    url: String,
    snackbarHostState: SnackbarHostState,
) {
    val result = repository.loadM3uFromUrl(name, url)
    if (result.isSuccess) {
        // On success, the Result's value is shown as the number of channels created.
        val channelCount = result.getOrNull()
        snackbarHostState.showSnackbar("Đã tạo và kích hoạt thành công $channelCount kênh")
    } else {
        // On failure, the message shows the exception's localized text after a fixed prefix.
        snackbarHostState.showSnackbar("Thất bại: ${result.exceptionOrNull()?.localizedMessage}")
    }
}
