/*
 * Shows a short progress toast, asks the repository to load an M3U playlist from a URL under the
 * given name, and then shows a long toast with either a success message or the failure's exception
 * message.
 */
package com.app.lautv.ui.tv

import android.content.Context
import android.widget.Toast

import com.app.lautv.data.repository.TVRepository

internal suspend fun addM3uUrlPlaylist(
    context: Context, repository: TVRepository,
    name: String, url: String
) {
    Toast.makeText(context, "Đang tải danh sách phát mới...", Toast.LENGTH_SHORT).show()
    val result = repository.loadM3uFromUrl(name, url)
    if (result.isSuccess) {
        Toast.makeText(context, "Playlist '$name' berhasil ditambahkan!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Thêm danh sách phát không thành công: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
