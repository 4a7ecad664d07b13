package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState
import com.app.lautv.data.repository.TVRepository

/**
 * Loads channels from a MAC portal, using a portal URL and a device MAC, through the repository
 * and shows progress and outcome in snackbars.
 */
internal suspend fun connectMacPortal(
    snackbarHostState: SnackbarHostState,
    repository: TVRepository,
    name: String,
    portalUrl: String,
    mac: String,
) {
    // showSnackbar suspends until this notice is dismissed or times out, so loading starts only
    // after it closes.
    snackbarHostState.showSnackbar("Kết nối với MAC Portal...")
    val result = repository.loadMacPortal(name, portalUrl, mac)
    if (result.isSuccess) {
        val channelCount = result.getOrNull()
        snackbarHostState.showSnackbar("Đã tạo và kích hoạt thành công $channelCount kênh MAC Portal")
    } else {
        snackbarHostState.showSnackbar("Thất bại: ${result.exceptionOrNull()?.localizedMessage}")
    }
}
