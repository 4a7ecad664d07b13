/*
 * Uses the same flow as the stream-based variant but gives the repository a file system path. The
 * success toast embeds the Result's value and names no file.
 */
package com.app.lautv.ui.tv

import android.content.Context
import android.widget.Toast

import com.app.lautv.data.repository.TVRepository

internal suspend fun addM3uPathPlaylist(
    context: Context, repository: TVRepository, name: String, path: String
) {
    Toast.makeText(context, "Đang đọc các tập tin từ đường dẫn...", Toast.LENGTH_SHORT).show()
    // The path is passed through unchanged, and the repository does the reading.
    val result = repository.loadM3uFromPath(name, path)
    if (result.isSuccess) {
        Toast.makeText(context, "Danh sách phát được thêm thành công (${result.getOrNull()} kênh)!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Không thể tải tệp M3U: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
