/*
 * Loads an M3U playlist from an already open input stream through the repository, announcing the
 * read in a short toast and the outcome in a long one.
 */
package com.app.lautv.ui.tv

import android.content.Context
import android.widget.Toast

import com.app.lautv.data.repository.TVRepository

import java.io.InputStream

internal suspend fun addM3uFilePlaylist(
    context: Context, repository: TVRepository,
    name: String, stream: InputStream, fileName: String
) {
    Toast.makeText(context, "Đang đọc các tệp danh sách phát...", Toast.LENGTH_SHORT).show()
    val result = repository.loadM3uFromFile(name, stream, fileName)
    if (result.isSuccess) {
        // On success the message names the file rather than the playlist and embeds the Result's
        // value from getOrNull().
        Toast.makeText(context, "Playlist '$fileName' đã thêm thành công (${result.getOrNull()} kênh)!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Không thể tải tệp M3U: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
