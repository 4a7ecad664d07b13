/*
 * Adds an Xtream server through the repository using the given name, server address, user and
 * password. A short toast appears before the suspending call and a long toast reports the outcome
 * after it.
 */
package com.app.lautv.ui.tv

import android.content.Context
import android.widget.Toast

import com.app.lautv.data.repository.TVRepository

internal suspend fun addXtreamServer(
    context: Context, repository: TVRepository,
    name: String, server: String, user: String, pass: String
) {
    Toast.makeText(context, "Menghubungkan ke Xtream Server...", Toast.LENGTH_SHORT).show()
    val result = repository.loadXtreamCodes(name, server, user, pass)
    if (result.isSuccess) {
        Toast.makeText(context, "Xtream '$name' berhasil ditambahkan!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Gagal menghubungkan Xtream: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
