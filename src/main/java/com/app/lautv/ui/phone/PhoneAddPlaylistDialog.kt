/*
 * The phone's add-playlist dialog: one tab per kind of source (M3U URL, M3U file from the document
 * picker, M3U path, Xtream Codes, MAC portal). The load runs in the screen's scope, so closing the
 * dialog does not cancel it, and its outcome shows in the screen's snackbar.
 */
package com.app.lautv.ui.phone

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.theme.BgCarbon
import com.app.lautv.theme.BgSurface
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextSecondary
import com.app.lautv.ui.common.blackRedOutlinedColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tab titles in tab-index order (0 URL, 1 file, 2 path, 3 Xtream, 4 MAC). The `when` blocks for
 * readiness, fields and the confirm action all key on these numbers, so reordering this list means
 * changing all three.
 */
private val ADD_PLAYLIST_TABS = listOf("URL", "Tệp", "Đường dẫn", "Xtream", "MAC")

@Composable
internal fun PhoneAddPlaylistDialog(
    repository: TVRepository,
    snackbarHostState: SnackbarHostState,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
) {
    // The picker callback needs the context to reach the content resolver that opens the chosen
    // document.
    val context = LocalContext.current
    // Selected tab index, from 0 to 4, matching the position in ADD_PLAYLIST_TABS.
    var tab by remember { mutableIntStateOf(0) }
    var name by remember { mutableStateOf("") }
    // url holds the M3U URL, the M3U path, the Xtream server or the portal URL, as the tab says.
    var url by remember { mutableStateOf("") }
    // Only the Xtream tab reads user and pass, and only the MAC tab reads mac. Switching tabs
    // keeps their text; only url is cleared.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var mac by remember { mutableStateOf("") }
    // The name sent to the URL, path, Xtream and MAC loaders is the trimmed input, or "Playlist"
    // when blank. For example, "  " gives "Playlist" and " News " gives "News".
    val playlistName = name.trim().ifBlank { "Playlist" }

    // OpenDocument result callback. A null uri means the picker was closed without a choice.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        val stream = uri?.let { runCatching { context.contentResolver.openInputStream(it) }.getOrNull() }
        // The load starts and the dialog closes only when a document was both picked and opened.
        // Otherwise the dialog stays open so another file can be picked.
        if (uri != null && stream != null) {
            // If the last path segment still contains '/', only the part after the last one is
            // kept; for example "Download/list.m3u" gives "list.m3u". Without a segment the name
            // falls back to "playlist.m3u".
            val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "playlist.m3u"
            // The opened stream is handed to the action, which runs in the screen's scope after
            // the dialog is gone. This loader gets the trimmed name itself, not playlistName, so a
            // blank name reaches it as an empty string.
            scope.launch { LoadM3uFromFileAction(repository, name.trim(), stream, fileName, snackbarHostState).run() }
            onDismiss()
        }
    }

    // Enabled state of the confirm button. The file tab is always ready because it only opens the
    // picker. Xtream needs server, user and password; MAC needs portal and MAC; URL and path need
    // url. Whitespace-only text counts as blank.
    val ready = when (tab) {
        1 -> true
        3 -> url.isNotBlank() && user.isNotBlank() && pass.isNotBlank()
        4 -> url.isNotBlank() && mac.isNotBlank()
        else -> url.isNotBlank()
    }

    // The dialog's own dismiss and the cancel button both call onDismiss; nothing is launched on
    // those paths.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Thêm Playlist", color = RedNeon, fontWeight = FontWeight.Bold, fontSize = 17.sp) },
        text = {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryTabRow(selectedTabIndex = tab, containerColor = BgCarbon, contentColor = RedNeon) {
                    // Selecting a tab clears url, because the same field holds a different kind of
                    // address on each tab. user, pass and mac keep their text.
                    ADD_PLAYLIST_TABS.forEachIndexed { index, title ->
                        Tab(
                            selected = tab == index,
                            onClick = { tab = index; url = "" },
                            text = { Text(title, fontSize = 11.sp, maxLines = 1, color = if (tab == index) RedNeon else TextSecondary) }
                        )
                    }
                }
                // The name field is shared by all five tabs and survives tab switches.
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Tên playlist") }, singleLine = true, colors = blackRedOutlinedColors())
                when (tab) {
                    // URL tab: url holds the M3U address.
                    0 -> OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("URL M3U") }, placeholder = { Text("http://domain.com/playlist.m3u") }, singleLine = true, colors = blackRedOutlinedColors())
                    1 -> Text("Chọn tệp .m3u / .m3u8 từ thiết bị", color = TextSecondary, fontSize = 12.sp)
                    // Path tab: url holds a file path on the device, which is passed to
                    // LoadM3uFromPathAction.
                    2 -> OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Đường dẫn tệp M3U") }, placeholder = { Text("/sdcard/Download/playlist.m3u") }, singleLine = true, colors = blackRedOutlinedColors())
                    3 -> {
                        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Máy chủ") }, placeholder = { Text("http://domain.com:8080") }, singleLine = true, colors = blackRedOutlinedColors())
                        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Tên người dùng") }, singleLine = true, colors = blackRedOutlinedColors())
                        // The password is masked on screen, and unlike the other fields it is sent
                        // untrimmed.
                        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Mật khẩu") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), colors = blackRedOutlinedColors())
                    }
                    4 -> {
                        // MAC tab: url holds the portal address, and the MAC field supplies the
                        // second required value.
                        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("URL Portal") }, placeholder = { Text("http://domain.com/c/") }, singleLine = true, colors = blackRedOutlinedColors())
                        OutlinedTextField(mac, { mac = it }, Modifier.fillMaxWidth(), label = { Text("Địa chỉ MAC") }, placeholder = { Text("00:1A:79:XX:XX:XX") }, singleLine = true, colors = blackRedOutlinedColors())
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    // The file tab only opens the picker; its result starts the load.
                    if (tab == 1) {
                        // The filter accepts every MIME type, so any document can be picked. The
                        // hint text names .m3u / .m3u8, but nothing in this dialog checks the
                        // extension.
                        picker.launch(arrayOf("*/*"))
                    } else {
                        when (tab) {
                            // Each loader runs in the screen's scope, so it keeps running after
                            // onDismiss removes the dialog from composition, and reports through
                            // the screen's snackbar.
                            0 -> scope.launch { importM3uPlaylist(repository, playlistName, url.trim(), snackbarHostState) }
                            2 -> scope.launch { LoadM3uFromPathAction(repository, playlistName, url.trim(), snackbarHostState).run() }
                            3 -> scope.launch { importXtreamPlaylist(repository, playlistName, url.trim(), user.trim(), pass, snackbarHostState) }
                            4 -> scope.launch { connectMacPortal(snackbarHostState, repository, playlistName, url.trim(), mac.trim()) }
                        }
                        // The dialog closes right after the launch, without waiting for the
                        // result.
                        onDismiss()
                    }
                },
                enabled = ready,
                colors = ButtonDefaults.buttonColors(containerColor = RedPrimary),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The button label follows the action: "Chọn tệp" (pick file) on the file tab,
                // "Thêm" (add) elsewhere.
                Text(if (tab == 1) "Chọn tệp" else "Thêm", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Hủy", color = TextSecondary) } },
        shape = RoundedCornerShape(16.dp),
        containerColor = BgSurface
    )
}
