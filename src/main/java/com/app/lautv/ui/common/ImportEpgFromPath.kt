/*
 * Suspending helper that sends the trimmed path from the caller's MutableState to the repository's
 * path import and toasts the result. On success it shows the imported count and calls onDismiss;
 * on failure it shows the error message and leaves the caller's UI open.
 */
package com.app.lautv.ui.common

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.app.lautv.data.repository.TVRepository

suspend fun importEpgFromPath(
    context: Context,
    repository: TVRepository,
    onDismiss: () -> Unit,
    inputFilePath: MutableState<String>
) {
    Toast.makeText(context, "Membaca path file EPG...", Toast.LENGTH_SHORT).show()
    // Trimming means that " /sdcard/a.xml " is sent as "/sdcard/a.xml".
    val result = repository.importEpgFromPath(inputFilePath.value.trim())
    if (result.isSuccess) {
        Toast.makeText(context, "Berhasil memuat ${result.getOrNull()} jadwal acara!", Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        Toast.makeText(context, "Gagal: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
