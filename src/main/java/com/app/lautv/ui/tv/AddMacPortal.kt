/*
 * Adds a MAC portal source by passing the name, portal URL and MAC address to the repository, with
 * toasts before and after the suspending load.
 */
package com.app.lautv.ui.tv

import android.content.Context
import android.widget.Toast

import com.app.lautv.data.repository.TVRepository

// ==================== MAC PORTAL ====================

internal suspend fun addMacPortal(
    context: Context, repository: TVRepository,
    name: String, portalUrl: String, mac: String
) {
    Toast.makeText(context, "Menghubungkan ke MAC Portal...", Toast.LENGTH_SHORT).show()
    // The call suspends until the repository returns a Result, so the outcome toast always comes
    // after the progress toast.
    val result = repository.loadMacPortal(name, portalUrl, mac)
    if (result.isSuccess) {
        Toast.makeText(context, "MAC Portal '$name' berhasil ditambahkan!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Gagal menghubungkan MAC Portal: ${result.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
    }
}
