/*
 * Refreshes the active playlist through the repository, then shows one snackbar with the outcome.
 * The call suspends until that snackbar is dismissed.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.app.lautv.data.repository.TVRepository

class RefreshActivePlaylistSnackbar(private val repository: TVRepository, private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke() {
        val result = repository.refreshActivePlaylist()
        // On success the result's value goes into the message. On failure, an exception with no
        // localized message falls back to the connectivity hint text.
        val msg = if (result.isSuccess) {
            "Danh sách được cập nhật thành công (${result.getOrNull()} kênh)!"
        } else {
            "Không thể cập nhật danh sách phát: ${result.exceptionOrNull()?.localizedMessage ?: "Kiểm tra kết nối internet"}"
        }
        snackbarHostState.showSnackbar(msg)
    }
}
