/*
 * Imports an Xtream Codes account from a server, user name and password through the repository,
 * then reports the outcome in a snackbar.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.app.lautv.data.repository.TVRepository

internal suspend fun importXtreamPlaylist(
    repository: TVRepository,
    name: String,
    server: String,
    user: String,
    pass: String,
    snackbarHostState: SnackbarHostState,
) {
    val result = repository.loadXtreamCodes(name, server, user, pass)
    if (result.isSuccess) {
        // On success, the Result's value is shown as the number of Xtream channels loaded.
        val channelCount = result.getOrNull()
        snackbarHostState.showSnackbar("Đã tạo và kích hoạt thành công $channelCount kênh Xtream")
    } else {
        snackbarHostState.showSnackbar("Thất bại: ${result.exceptionOrNull()?.localizedMessage}")
    }
}
