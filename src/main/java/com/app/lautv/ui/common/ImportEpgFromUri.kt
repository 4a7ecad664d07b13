/*
 * Opens the chosen Uri through the ContentResolver and passes the stream, with the file name held
 * in the caller's state, to the repository's file import. Progress and results are shown by toast.
 * The whole sequence sits inside try/catch, so an exception from opening or importing becomes an
 * error toast and does not reach the caller.
 */
package com.app.lautv.ui.common

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.app.lautv.data.repository.TVRepository

suspend fun importEpgFromUri(
    context: Context,
    uri: Uri,
    repository: TVRepository,
    onDismiss: () -> Unit,
    selectedFileName: MutableState<String>
) {
    try {
        Toast.makeText(context, "Membaca file EPG...", Toast.LENGTH_SHORT).show()
        val inputStream = context.contentResolver.openInputStream(uri)
        // openInputStream can return null. In that case the call ends early with a toast and
        // onDismiss is never invoked.
        if (inputStream == null) {
            Toast.makeText(context, "Gagal membuka file", Toast.LENGTH_SHORT).show()
            return
        }
        
        // selectedFileName is only read here, and its current value travels alongside the stream.
        val result = repository.importEpgFile(inputStream, selectedFileName.value)
        if (result.isSuccess) {
            Toast.makeText(context, "Berhasil memuat ${result.getOrNull()} jadwal acara!", Toast.LENGTH_LONG).show()
            onDismiss()
        } else {
            Toast.makeText(context, "Gagal: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
