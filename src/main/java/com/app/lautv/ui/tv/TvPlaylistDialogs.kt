/*
 * The playlist dialogs of the TV layout. The switch dialog lists the saved playlists, focuses the
 * active one and reports the chosen id. The add dialog takes one of the five kinds (M3U URL, M3U
 * file, M3U path, Xtream, MAC portal) and hands it to its Add* helper in the screen's scope, so the
 * load and its toasts outlive the dialog; the helpers run on the main thread, which the toasts need.
 */
package com.app.lautv.ui.tv

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.app.lautv.data.model.PlaylistSource
import com.app.lautv.data.model.PlaylistType
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BgSurface
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary
import com.app.lautv.ui.common.blackRedOutlinedColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The when has no else branch, so adding a PlaylistType entry fails to compile until it gets a
 * label here. The label is used on the chips, in the switch list's subtitle and as the default
 * playlist name.
 */
private val PlaylistType.label: String
    get() = when (this) {
        PlaylistType.M3U_URL -> "M3U URL"
        PlaylistType.M3U_FILE -> "Tệp M3U"
        PlaylistType.M3U_PATH -> "Đường dẫn M3U"
        PlaylistType.XTREAM -> "Xtream"
        PlaylistType.MAC_PORTAL -> "MAC Portal"
    }

/**
 * The dialog only shows the playlists and forwards choices. onSelect and the clicked source go to
 * both the click handler and the key handler of each row. Closing the dialog is left to onDismiss.
 */
@Composable
internal fun TvPlaylistSwitchDialog(
    playlists: List<PlaylistSource>,
    activePlaylistId: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        val activeFocusRequester = remember { FocusRequester() }
        // Runs once when the dialog content first composes. If no playlist has activePlaylistId,
        // or if its row lies outside what the LazyColumn composed, the requester is unattached.
        // requestFocus then throws, runCatching swallows it and default focus applies.
        LaunchedEffect(Unit) { runCatching { activeFocusRequester.requestFocus() } }
        Surface(shape = RoundedCornerShape(16.dp), color = BgSurface, modifier = Modifier.width(440.dp)) {
            Column(Modifier.padding(16.dp)) {
                Text("Chọn danh sách phát", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Height is capped at 360 dp. Longer lists scroll, and only their visible rows are
                // composed.
                LazyColumn(
                    Modifier.heightIn(max = 360.dp).padding(top = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by id. A LazyColumn needs unique keys, so two playlists with
                    // the same id cannot both be listed.
                    items(playlists, key = { it.id }) { source ->
                        val isActive = source.id == activePlaylistId
                        val isFocused = remember { mutableStateOf(false) }
                        // The click handler is remembered per source and onSelect, so
                        // recomposition does not build a new object. Only the active row carries
                        // activeFocusRequester.
                        Surface(
                            onClick = remember(source, onSelect) { TvPlaylistSwitchClickHandler(onSelect, source) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (isActive) Modifier.focusRequester(activeFocusRequester) else Modifier)
                                .onFocusChanged(TvPlaylistSwitchFocusChanged(isFocused))
                                .onKeyEvent(TvPlaylistSwitchKeyHandler(onSelect, source)),
                            shape = RoundedCornerShape(10.dp),
                            color = when {
                                // Focus takes precedence over the active colour. The active row
                                // shows its own dark tint only when it is not focused.
                                isFocused.value -> RedPrimary
                                isActive -> Color(0xFF2B1115)
                                else -> BgElevated
                            },
                            border = BorderStroke(if (isFocused.value) 2.dp else 1.dp, if (isFocused.value || isActive) RedNeon else BorderSubtle)
                        ) {
                            Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(source.name, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    Text("${source.type.label} • ${source.channelCount} kênh", color = if (isFocused.value) Color.White else TextSecondary, fontSize = 11.sp)
                                }
                                if (isActive) Text("Đang dùng", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun TvAddPlaylistDialog(repository: TVRepository, scope: CoroutineScope, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // All fields below are shared by every kind. Switching the chip keeps what was typed, so a URL
    // entered for M3U URL shows as the Xtream server.
    var type by remember { mutableStateOf(PlaylistType.M3U_URL) }
    var name by remember { mutableStateOf("") }
    // The M3U address or path, the Xtream server or the portal URL.
    var address by remember { mutableStateOf("") }
    // The Xtream user name or the portal's MAC address.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    // The picker gives a null uri on cancel, and then nothing happens and the dialog stays open. A
    // failed openInputStream is turned into null, with the same result. The file name is what
    // follows the last '/' of lastPathSegment: "primary:Download/a.m3u" gives "a.m3u". A null
    // segment falls back to "playlist.m3u".
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val stream = uri?.let { runCatching { context.contentResolver.openInputStream(it) }.getOrNull() }
        if (uri != null && stream != null) {
            val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "playlist.m3u"
            // The name is read when the file comes back, trimmed but without the label fallback
            // that onConfirm uses. The load runs in the screen's scope, so the dismiss below does
            // not cancel it.
            scope.launch(Dispatchers.Main) { addM3uFilePlaylist(context, repository, name.trim(), stream, fileName) }
            onDismiss()
        }
    }
    // The file kind is always ready because the picker supplies the input. Xtream and MAC portal
    // need an address and a user, and the password may be empty. With a server filled in and a
    // blank user name, Xtream stays disabled.
    val ready = when (type) {
        PlaylistType.M3U_FILE -> true
        PlaylistType.XTREAM -> address.isNotBlank() && user.isNotBlank()
        PlaylistType.MAC_PORTAL -> address.isNotBlank() && user.isNotBlank()
        else -> address.isNotBlank()
    }
    // The fields are copied into vals before anything is launched, so the coroutine uses the
    // values at the moment of the press. The password alone is not trimmed. A blank name becomes
    // the kind's label, so an unnamed Xtream entry is called "Xtream".
    val onConfirm: () -> Unit = {
        val kind = type
        val playlistName = name.trim().ifBlank { kind.label }
        val target = address.trim()
        val login = user.trim()
        val password = pass
        if (kind == PlaylistType.M3U_FILE) {
            // Accepts any MIME type; the picked file's content is not checked here. The dialog
            // stays open until the picker returns, and its callback then dismisses it.
            fileLauncher.launch(arrayOf("*/*"))
        } else {
            // Dispatchers.Main keeps the helpers and their toasts on the main thread. The M3U_FILE
            // branch only completes the when over the enum, since that kind never reaches this
            // point.
            scope.launch(Dispatchers.Main) {
                when (kind) {
                    PlaylistType.M3U_URL -> addM3uUrlPlaylist(context, repository, playlistName, target)
                    PlaylistType.M3U_PATH -> addM3uPathPlaylist(context, repository, playlistName, target)
                    PlaylistType.XTREAM -> addXtreamServer(context, repository, playlistName, target, login, password)
                    PlaylistType.MAC_PORTAL -> addMacPortal(context, repository, playlistName, target, login)
                    PlaylistType.M3U_FILE -> Unit
                }
            }
            // The dialog closes right after the launch, without waiting for the load to finish or
            // fail.
            onDismiss()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = BgSurface,
        title = { Text("Thêm danh sách phát", color = TextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per PlaylistType entry, in declaration order, in a Row that does
                    // not scroll. A chip only changes the selected kind and leaves the field text
                    // alone.
                    PlaylistType.entries.forEach { kind ->
                        FilterChip(
                            selected = type == kind,
                            onClick = { type = kind },
                            label = { Text(kind.label, fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = BgElevated,
                                labelColor = TextSecondary,
                                selectedContainerColor = RedPrimary.copy(alpha = 0.85f),
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
                TvPlaylistField(name, { name = it }, "Tên danh sách phát")
                // The fields are chosen by the selected kind. address and user hold different
                // meanings per kind, as the labels show.
                when (type) {
                    PlaylistType.M3U_URL -> TvPlaylistField(address, { address = it }, "URL M3U", "http://.../playlist.m3u")
                    PlaylistType.M3U_PATH -> TvPlaylistField(address, { address = it }, "Đường dẫn tệp", "/sdcard/Download/playlist.m3u")
                    PlaylistType.M3U_FILE -> Text("Chọn tệp .m3u từ thiết bị", color = TextSecondary, fontSize = 12.sp)
                    PlaylistType.XTREAM -> {
                        TvPlaylistField(address, { address = it }, "Máy chủ", "http://host:port")
                        TvPlaylistField(user, { user = it }, "Tên người dùng")
                        // PasswordVisualTransformation masks the text on screen only. The stored
                        // value is unchanged.
                        TvPlaylistField(pass, { pass = it }, "Mật khẩu", password = true)
                    }
                    PlaylistType.MAC_PORTAL -> {
                        TvPlaylistField(address, { address = it }, "URL Portal", "http://host:port/c/")
                        TvPlaylistField(user, { user = it }, "Địa chỉ MAC", "00:1A:79:00:00:00")
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onConfirm, enabled = ready, colors = ButtonDefaults.buttonColors(containerColor = RedPrimary)) {
                // The file kind's button opens the picker rather than adding straight away.
                Text(if (type == PlaylistType.M3U_FILE) "Chọn tệp" else "Thêm")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Hủy", color = TextSecondary) } }
    )
}

/**
 * A single-line outlined field. The placeholder lambda is built only when a placeholder is given,
 * so fields without one get none.
 */
@Composable
private fun TvPlaylistField(value: String, onValueChange: (String) -> Unit, label: String, placeholder: String? = null, password: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = blackRedOutlinedColors(),
        modifier = Modifier.fillMaxWidth()
    )
}
