/*
 * Suspending helper that sends the URL held in the caller's MutableState to the repository's
 * custom EPG loader and reports the outcome by toast.
 */
package com.app.lautv.ui.common

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.app.lautv.data.repository.TVRepository

suspend fun loadEpgFromUrl(
    context: Context,
    repository: TVRepository,
    onDismiss: () -> Unit,
    inputUrl: MutableState<String>
) {
    Toast.makeText(context, "Mengunduh & memproses EPG...", Toast.LENGTH_SHORT).show()
    // Trimming strips spaces or newlines pasted around the URL before it reaches the repository.
    val result = repository.setCustomEpgUrl(inputUrl.value.trim())
    if (result.isSuccess) {
        Toast.makeText(context, "EPG berhasil dimuat: ${result.getOrNull()} program!", Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        // onDismiss is skipped here, so the caller's UI stays open. If the exception has no
        // message, the template prints "null".
        Toast.makeText(context, "Gagal: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
