/*
 * Refreshes the playlist with the given id through the repository, then shows a snackbar with
 * either the success value or the failure message.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.app.lautv.data.repository.TVRepository

class RefreshPlaylistSnackbar(private val repository: TVRepository, private val id: String, private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke() {
        val result = repository.refreshPlaylist(id)
        // A failure whose exception has no localized message falls back to the connectivity hint.
        val msg = if (result.isSuccess) {
            "Danh sách phát được cập nhật thành công (${result.getOrNull()} kênh)!"
        } else {
            "Không thể cập nhật danh sách phát: ${result.exceptionOrNull()?.localizedMessage ?: "Kiểm tra kết nối internet"}"
        }
        snackbarHostState.showSnackbar(msg)
    }
}
