/*
 * Works like the file action, but the repository resolves the playlist from a path string, and the
 * outcome is shown once as a snack bar.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.app.lautv.data.repository.TVRepository

/**
 * Suspend action that loads an M3U playlist from a path and surfaces success or
 * failure as a snack bar message.
 */
internal class LoadM3uFromPathAction(
    private val repository: TVRepository,
    private val name: String,
    private val path: String,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        val result = repository.loadM3uFromPath(name, path)
        if (result.isSuccess) {
            snackbarHostState.showSnackbar("Đã tạo và kích hoạt thành công ${result.getOrNull()} kênh!")
        } else {
            // A null localizedMessage appears in the text as null.
            val msg = "Không thể tải tệp M3U: ${result.exceptionOrNull()?.localizedMessage}"
            snackbarHostState.showSnackbar(msg)
        }
    }
}
