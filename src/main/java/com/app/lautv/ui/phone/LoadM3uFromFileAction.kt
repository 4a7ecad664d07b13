/*
 * Hands the name, open stream and file name to the repository's file loader, then reports the
 * returned Result once as a snack bar message.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.app.lautv.data.repository.TVRepository
import java.io.InputStream

/**
 * Suspend action that loads an M3U playlist from an [InputStream] and surfaces
 * success or failure as a snack bar message.
 */
internal class LoadM3uFromFileAction(
    private val repository: TVRepository,
    private val name: String,
    private val inputStream: InputStream,
    private val fileName: String,
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun run() {
        val result = repository.loadM3uFromFile(name, inputStream, fileName)
        if (result.isSuccess) {
            // showSnackbar suspends until the message is dismissed, so run returns only after
            // that; the text embeds what getOrNull gives on success.
            snackbarHostState.showSnackbar("Đã tạo và kích hoạt thành công ${result.getOrNull()} kênh từ tệp!")
        } else {
            // A failure without a localized message is interpolated as the literal text null.
            val msg = "Không thể tải tệp M3U: ${result.exceptionOrNull()?.localizedMessage}"
            snackbarHostState.showSnackbar(msg)
        }
    }
}
