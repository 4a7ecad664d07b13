/*
 * Shows a settings dialog that picks where EPG (program guide) data comes from: a remote URL, a
 * local file chosen with the system document picker, a typed file path, or the built-in default
 * source. The summary card and the disabled state of every action button come from StateFlows on
 * TVRepository, so the dialog redraws whenever the repository changes the active source, the
 * counts or the loading flag. Each action button launches one of the private suspend helpers at
 * the bottom in a composition-scoped coroutine. The helper calls the repository, shows a toast
 * with the outcome and calls onDismiss only on success, so a failed load leaves the dialog open
 * for another try.
 */
package com.app.lautv.ui.common

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.lautv.data.epg.EpgSourceType
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.theme.BgCarbon
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BgSurface
import com.app.lautv.theme.BorderRedGlow
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextMuted
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Renders the dialog and keeps the picker and text-field input in remembered local state. The
 * repository does the loading; the dialog only reads its flows and passes the chosen source to it.
 * onDismiss is called by the Close button, by a dismiss request such as back or an outside tap,
 * and by each helper after a successful load.
 */
@Composable
fun EpgSettingsDialog(
    repository: TVRepository,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The scope is cancelled when the dialog leaves composition, so a load still running when the
    // dialog closes is cancelled with it. On Android, work launched here resumes on the main
    // thread, which is why the helpers can show toasts directly.
    val coroutineScope = rememberCoroutineScope()
    // Every value below is collected with collectAsState, so a change in the repository triggers
    // recomposition. isEpgLoading in particular disables every action button while a load is in
    // progress, which prevents overlapping loads started from this dialog.
    val epgSourceType by repository.epgSourceType.collectAsState()
    val epgSourceName by repository.epgSourceName.collectAsState()
    val isEpgLoading by repository.isEpgLoading.collectAsState()
    val epgProgramCount by repository.epgProgramCount.collectAsState()
    val epgChannelCount by repository.epgChannelCount.collectAsState()
    val epgLastUpdatedTime by repository.epgLastUpdatedTime.collectAsState()

    // Tab index 0 is the URL input, 1 is file upload or a typed path, and 2 is the default source.
    // The dialog always opens on the URL tab, whatever source is active.
    var selectedTabIndex by remember { mutableIntStateOf(0) }

    // Input states
    var customUrl by remember { mutableStateOf(if (epgSourceType == EpgSourceType.CUSTOM_URL) epgSourceName else "") }
    // A non-null URI is what makes the import button appear and turns the picker border red. The
    // value is remembered only while the dialog is composed, so reopening the dialog clears the
    // choice.
    var selectedFileUri by remember { mutableStateOf<Uri?>(null) }
    // An empty name makes the picker button show its prompt text instead of the "selected" label.
    var selectedFileName by remember { mutableStateOf("") }
    // This typed path is independent of the picker URI. Both inputs can hold values at once, and
    // each feeds only its own button.
    var customFilePath by remember { mutableStateOf("") }

    // File selection launcher
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // The URI is stored before the name lookup, so the import button still appears even if
            // the name query below fails or returns nothing.
            selectedFileUri = uri
            // Try to get file name
            var name: String? = null
            // The display name is read from the provider's OpenableColumns metadata. Any exception
            // during the query is swallowed on purpose, so a provider that rejects the query just
            // falls through to the fallback names.
            try {
                // Passing null for projection, selection and sort returns all columns of the
                // single document row.
                val query = context.contentResolver.query(uri, null, null, null, null)
                query?.use { cursor ->
                    val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    // moveToFirst returns false on an empty cursor, and getColumnIndex returns -1
                    // when the provider does not expose DISPLAY_NAME. Either case leaves name
                    // null.
                    if (cursor.moveToFirst() && nameIndex != -1) {
                        name = cursor.getString(nameIndex)
                    }
                }
            } catch (e: Exception) {}
            // The name falls back from the display name to the URI's last path segment, then to
            // the fixed "epg_file.xml". For example, a URI ending in "/document/42" with no
            // display name yields "42". This name is shown on the button and is also passed to the
            // repository on import.
            selectedFileName = name ?: uri.lastPathSegment ?: "epg_file.xml"
        }
    }

    // The formatter is rebuilt on every recomposition and uses the device's default locale for the
    // day/month/year, 24-hour pattern.
    val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    // epgLastUpdatedTime is read as epoch milliseconds. A value of 0 or less is treated as never
    // loaded and shows the "not loaded" text instead of a date. For example, 1,700,000,000,000
    // formats to a date in November 2023, shown in the device's time zone.
    val formattedTime = if (epgLastUpdatedTime > 0L) dateFormat.format(Date(epgLastUpdatedTime)) else "Chưa được tải"

    // The confirm slot holds a refresh of the current source and the dismiss slot holds Close. The
    // source-specific actions live inside the scrollable text content.
    AlertDialog(
        onDismissRequest = { onDismiss() },
        title = {
            Text(
                text = "⚡ CẤU HÌNH EPG THÔNG MINH",
                color = RedNeon,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Quick Summary Box
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = CardDefaults.cardColors(containerColor = BgCarbon),
                    border = BorderStroke(1.dp, BorderRedGlow)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The heading shows the active source type's label in upper case, read
                            // from the epgSourceType flow.
                            Text(
                                text = "NGUỒN HOẠT ĐỘNG: ${epgSourceType.label.uppercase()}",
                                color = RedNeon,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // The small spinner and its caption appear only while the repository
                            // reports a load in progress. They vanish as soon as isEpgLoading
                            // turns false.
                            if (isEpgLoading) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(12.dp),
                                        color = RedNeon,
                                        strokeWidth = 2.dp
                                    )
                                    Spacer(modifier = Modifier.width(6.dp))
                                    Text("Tổng...", color = TextSecondary, fontSize = 11.sp)
                                }
                            }
                        }
                        // For the DEFAULT type a fixed caption replaces epgSourceName. Other types
                        // show the stored name, such as the URL or file name, cut to two lines
                        // with an ellipsis.
                        Text(
                            text = if (epgSourceType == EpgSourceType.DEFAULT) "EPG mặc định" else epgSourceName,
                            color = TextPrimary,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        // The channel and program counts come straight from the repository flows,
                        // and the time is the formatted string built above.
                        Text(
                            text = "📊 $epgChannelCount kênh • $epgProgramCount lịch trình chương trình • Update: $formattedTime",
                            color = TextSecondary,
                            fontSize = 11.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // TabRow for Choices
                PrimaryTabRow(
                    selectedTabIndex = selectedTabIndex,
                    containerColor = BgCarbon,
                    contentColor = RedNeon
                ) {
                    // Each tab only sets selectedTabIndex. The same index decides the tab's colour
                    // and weight and which branch of the content below is shown.
                    Tab(
                        selected = selectedTabIndex == 0,
                        onClick = { selectedTabIndex = 0 },
                        text = {
                            Text(
                                text = "Link URL",
                                color = if (selectedTabIndex == 0) RedNeon else TextSecondary,
                                fontWeight = if (selectedTabIndex == 0) FontWeight.Bold else FontWeight.Normal,
                                fontSize = 11.5.sp
                            )
                        }
                    )
                    Tab(
                        selected = selectedTabIndex == 1,
                        onClick = { selectedTabIndex = 1 },
                        text = {
                            Text(
                                text = "Upload File",
                                color = if (selectedTabIndex == 1) RedNeon else TextSecondary,
                                fontWeight = if (selectedTabIndex == 1) FontWeight.Bold else FontWeight.Normal,
                                fontSize = 11.5.sp
                            )
                        }
                    )
                    Tab(
                        selected = selectedTabIndex == 2,
                        onClick = { selectedTabIndex = 2 },
                        text = {
                            Text(
                                text = "Default",
                                color = if (selectedTabIndex == 2) RedNeon else TextSecondary,
                                fontWeight = if (selectedTabIndex == 2) FontWeight.Bold else FontWeight.Normal,
                                fontSize = 11.5.sp
                            )
                        }
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Tab Content
                when (selectedTabIndex) {
                    // The URL tab. customUrl is pre-filled from epgSourceName only when the active
                    // source was CUSTOM_URL at the time the state was first remembered.
                    0 -> {
                        // URL Tab
                        Text(
                            text = "Nhập liên kết URL EPG tùy chỉnh (hỗ trợ tệp XMLTV và tệp nén .xml.gz):",
                            color = TextSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The field is single-line. Edits live only in local state until the load
                        // button is pressed.
                        OutlinedTextField(
                            value = customUrl,
                            onValueChange = { customUrl = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("URL EPG (.xml / .xml.gz)") },
                            placeholder = { Text("https://.../epg.xml.gz") },
                            singleLine = true,
                            colors = blackRedOutlinedColors()
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        // Only a blank check is done before the call: any non-blank text,
                        // including surrounding spaces, is passed on exactly as typed. Blank input
                        // shows a toast and starts no coroutine.
                        Button(
                            onClick = {
                                if (customUrl.isNotBlank()) {
                                    coroutineScope.launch {
                                        // Launched rather than called directly, because the helper
                                        // suspends on the repository call and onClick is not a
                                        // coroutine.
                                        fetchEpgFromUrl(context, repository, onDismiss, customUrl)
                                    }
                                } else {
                                    Toast.makeText(context, "URL không được để trống", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isEpgLoading,
                            colors = ButtonDefaults.buttonColors(containerColor = RedPrimary),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Tải URL EPG từ xa", fontWeight = FontWeight.Bold)
                        }
                    }
                    // The file tab offers two independent routes. The system picker returns a
                    // content URI, and the typed path is turned into a file URL.
                    1 -> {
                        // File Upload / Local File Tab
                        Text(
                            text = "Tải lên tệp EPG XML/XMLTV cục bộ từ thiết bị:",
                            color = TextSecondary,
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = {
                                try {
                                    launcher.launch(arrayOf("*/*", "application/gzip", "text/xml", "application/xml"))
                                } catch (e: Exception) {
                                    Toast.makeText(context, "Không thể mở trình chọn tập tin: ${e.message}", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            colors = ButtonDefaults.outlinedButtonColors(containerColor = BgElevated),
                            border = BorderStroke(1.dp, if (selectedFileUri != null) RedNeon else BorderSubtle)
                        ) {
                            // The icon is decorative, so it has no content description; the label
                            // text beside it carries the meaning.
                            Icon(Icons.Default.FolderOpen, contentDescription = null, tint = RedNeon)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = if (selectedFileName.isNotBlank()) "Đã chọn: $selectedFileName" else "Chọn File (.xml / .xml.gz)",
                                color = Color.White,
                                fontSize = 12.5.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }

                        // The import button exists only after a file has been picked.
                        if (selectedFileUri != null) {
                            Spacer(modifier = Modifier.height(8.dp))
                            // selectedFileUri is a delegated var, which Kotlin cannot smart-cast.
                            // Copying it into a local val allows the null check and the non-null
                            // call.
                            Button(
                                onClick = {
                                    val uri = selectedFileUri
                                    if (uri != null) {
                                        coroutineScope.launch {
                                            // The file name passed here is the one resolved by the
                                            // picker callback at the time of the click.
                                            importEpgFromUri(context, uri, repository, onDismiss, selectedFileName)
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isEpgLoading,
                                colors = ButtonDefaults.buttonColors(containerColor = RedPrimary),
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                Text("Nhập tệp EPG đã chọn", fontWeight = FontWeight.Bold)
                            }
                        }

                        Spacer(modifier = Modifier.height(12.dp))
                        // The typed-path route is for devices where the system picker is
                        // unavailable or cannot see removable storage.
                        Text(
                            text = "Hoặc nhập trực tiếp Đường dẫn tệp (Android TV / USB Flashdisk):",
                            color = TextMuted,
                            fontSize = 11.5.sp
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        OutlinedTextField(
                            value = customFilePath,
                            onValueChange = { customFilePath = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Đường dẫn thư mục / tệp trên máy") },
                            placeholder = { Text("/sdcard/Download/epg.xml") },
                            singleLine = true,
                            colors = blackRedOutlinedColors()
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // The button is disabled while the path is blank as well as while loading.
                        Button(
                            onClick = {
                                if (customFilePath.isNotBlank()) {
                                    coroutineScope.launch {
                                        // The typed path is handed on as entered; the helper adds
                                        // the file scheme when it is missing.
                                        fetchEpgFromPath(context, repository, onDismiss, customFilePath)
                                    }
                                } else {
                                    Toast.makeText(context, "Đường dẫn không được để trống", Toast.LENGTH_SHORT).show()
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isEpgLoading && customFilePath.isNotBlank(),
                            colors = ButtonDefaults.buttonColors(containerColor = BgElevated),
                            border = BorderStroke(1.dp, BorderRedGlow),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Tải tập tin EPG từ đường dẫn", fontWeight = FontWeight.Bold)
                        }
                    }
                    // The default tab has no input. Its single button reloads the built-in source.
                    2 -> {
                        // Default EPG Tab
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(containerColor = BgElevated),
                            border = BorderStroke(1.dp, BorderSubtle)
                        ) {
                            Column(modifier = Modifier.padding(12.dp)) {
                                Text("Nguồn EPG tích hợp sẵn trong ứng dụng", color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Spacer(modifier = Modifier.height(4.dp))
                                Text("Bao gồm lịch phát sóng được tự động đồng bộ hóa", color = TextSecondary, fontSize = 12.sp)
                                Spacer(modifier = Modifier.height(12.dp))
                                Button(
                                    onClick = {
                                        coroutineScope.launch {
                                            // Goes through the same refresh call as the URL route,
                                            // with no URL and the DEFAULT type.
                                            resetToDefaultEpg(context, repository, onDismiss)
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !isEpgLoading,
                                    colors = ButtonDefaults.buttonColors(containerColor = RedPrimary),
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Text("Áp dụng và cập nhật EPG Mặc định", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    repository.refreshEpg(true)
                    Toast.makeText(context, "Đang cập nhật dữ liệu EPG...", Toast.LENGTH_SHORT).show()
                },
                colors = ButtonDefaults.buttonColors(containerColor = BgElevated),
                border = BorderStroke(1.dp, BorderRedGlow)
            ) {
                // The onClick above ignores whatever refreshEpg(true) returns. The "updating"
                // toast is shown at once and the dialog stays open, so progress only appears
                // through the summary card's loading indicator and counts.
                Text("Cập nhật lại EPG", color = Color.White, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            OutlinedButton(
                onClick = { onDismiss() },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = TextSecondary),
                border = BorderStroke(1.dp, BorderSubtle)
            ) {
                // Close only calls onDismiss. It does not cancel a load that is still running in
                // the repository.
                Text("Đóng")
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = BgSurface
    )
}

// Helper utilities and functions to isolate logic
private suspend fun fetchEpgFromUrl(
    context: android.content.Context,
    repository: TVRepository,
    onDismiss: () -> Unit,
    url: String
) {
    // Loads from a remote URL and records the source as CUSTOM_URL. force = true asks the
    // repository to reload even if data is already present, and a null categoryIds is passed
    // through unchanged. On success it shows a long toast and closes the dialog; on failure the
    // dialog stays open.
    val result = repository.refreshEpg(force = true, url = url, categoryIds = null, type = EpgSourceType.CUSTOM_URL)
    if (result.isSuccess) {
        Toast.makeText(context, "Đã tải dữ liệu EPG từ URL thành công!", Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        // Shows the exception's message if there is one; a Result failure whose exception has a
        // null message falls back to the generic text.
        Toast.makeText(context, result.exceptionOrNull()?.message ?: "Lỗi khi tải URL EPG", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Hands the picked content URI and its display name to the repository's import routine. Success
 * and failure are handled the same way as in the URL helper: close on success, stay open and toast
 * the error on failure.
 */
private suspend fun importEpgFromUri(
    context: android.content.Context,
    uri: Uri,
    repository: TVRepository,
    onDismiss: () -> Unit,
    fileName: String
) {
    val result = repository.importEpgFromUri(uri, fileName)
    if (result.isSuccess) {
        Toast.makeText(context, "Đã import thành công dữ liệu EPG!", Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        Toast.makeText(context, result.exceptionOrNull()?.message ?: "Lỗi khi import tệp EPG", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Turns a typed file-system path into a file URL and loads it through the same refresh call as a
 * remote URL, so a local path is also recorded as a CUSTOM_URL source.
 */
private suspend fun fetchEpgFromPath(
    context: android.content.Context,
    repository: TVRepository,
    onDismiss: () -> Unit,
    customFilePath: String
) {
    val formattedUrl = if (customFilePath.startsWith("file://")) customFilePath else "file://$customFilePath"
    val result = repository.refreshEpg(force = true, url = formattedUrl, categoryIds = null, type = EpgSourceType.CUSTOM_URL)
    if (result.isSuccess) {
        Toast.makeText(context, "Đã tải dữ liệu EPG từ đường dẫn tệp thành công!", Toast.LENGTH_LONG).show()
        onDismiss()
    } else {
        // The fallback text reports that the file was not found, used when the failure carries no
        // message of its own.
        Toast.makeText(context, result.exceptionOrNull()?.message ?: "Không tìm thấy tệp EPG tại đường dẫn này", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Switches back to the built-in source: the URL is null and the type is DEFAULT, so after success
 * the summary card shows the fixed default caption.
 */
private suspend fun resetToDefaultEpg(
    context: android.content.Context,
    repository: TVRepository,
    onDismiss: () -> Unit
) {
    val result = repository.refreshEpg(force = true, url = null, categoryIds = null, type = EpgSourceType.DEFAULT)
    if (result.isSuccess) {
        // Unlike the other success paths this one uses a short toast, and it closes the dialog the
        // same way.
        Toast.makeText(context, "Đã đồng bộ EPG Mặc định!", Toast.LENGTH_SHORT).show()
        onDismiss()
    } else {
        Toast.makeText(context, result.exceptionOrNull()?.message ?: "Lỗi khi tải EPG Mặc định", Toast.LENGTH_SHORT).show()
    }
}
