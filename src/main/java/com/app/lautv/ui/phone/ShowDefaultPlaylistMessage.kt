/*
 * Shows a fixed snackbar notice, suspending until it is dismissed or expires.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDefaultPlaylistMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Trở lại danh sách phát mặc định!")
}
