/*
 * Shows a fixed snackbar confirming playlist activation and suspends until it is dismissed.
 */
package com.app.lautv.ui.phone

import androidx.compose.material3.SnackbarHostState

class ShowPlaylistActivatedSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("Danh sách phát được kích hoạt thành công!")
    }
}
