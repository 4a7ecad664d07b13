/*
 * Holds fixed composable content for an EPG settings dialog as singleton values: button contents,
 * the dialog title, and text-field labels and placeholders. Each value is built once, when the
 * object is first used, and is then handed over as a slot lambda. None of them reads state, so
 * every call draws the same UI. The RowScope values fit button content slots and lay out icon, gap
 * and text side by side; the plain ones fit title, label or placeholder slots.
 */
package com.app.lautv.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary

internal object ComposableSingletonsEpgSettingsDialog {
    /**
     * A 16 dp RedNeon icon, a 6 dp gap, then white 12.5 sp text; the null content description
     * leaves the text as the only accessible label.
     */
    val refreshNowButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            null,
            Modifier.size(16.dp),
            RedNeon
        )
        Spacer(Modifier.width(6.dp))
        Text("Làm mới ngay", color = Color.White, fontSize = 12.5.sp)
    }

    /**
     * Text only, in TextSecondary, so it reads as less prominent than the white text of the other
     * buttons.
     */
    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text("Đóng", color = TextSecondary, fontSize = 12.5.sp)
    }

    // Dialog title: calendar icon beside the title and subtitle
    val dialogTitle: @Composable () -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.CalendarToday,
                null,
                Modifier.size(22.dp),
                RedNeon
            )
            Spacer(Modifier.width(10.dp))
            // Stacks the bold 17 sp title above the 11.5 sp subtitle, to the right of the 22 dp
            // icon, which the Row centers against the pair.
            Column {
                Text("Cài đặt nguồn EPG", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("Lịch phát sóng chương trình truyền hình (XMLTV / XML.GZ)", color = TextSecondary, fontSize = 11.5.sp)
            }
        }
    }

    val epgUrlLabel: @Composable () -> Unit = {
        Text("URL EPG")
    }

    /**
     * Placeholder for the remote address field, showing a compressed .xml.gz guide path.
     */
    val epgUrlPlaceholder: @Composable () -> Unit = {
        Text("http://domain.com/guide.xml.gz")
    }

    /**
     * Tint is passed by name and no size is given, so this icon keeps the Icon default size,
     * unlike the 16 dp refresh icon.
     */
    val loadUrlButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.CloudDownload,
            null,
            tint = Color.White
        )
        Spacer(Modifier.width(8.dp))
        Text("Áp dụng & Tải URL EPG", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    val loadSelectedFilesButtonContent: @Composable RowScope.() -> Unit = {
        Text("Tải các tệp đã chọn", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    val localPathLabel: @Composable () -> Unit = {
        Text("Đường dẫn tệp cục bộ / USB")
    }

    /**
     * Placeholder for the local path field, showing a file path on device storage rather than a
     * URL.
     */
    val localPathPlaceholder: @Composable () -> Unit = {
        Text("/sdcard/Download/guide.xml.gz")
    }

    val loadFromPathButtonContent: @Composable RowScope.() -> Unit = {
        Text("Tải từ đường dẫn", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Same layout as the download button (icon, 8 dp gap, bold 13 sp white text), with a restore
     * icon.
     */
    val restoreDefaultButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Restore,
            null,
            tint = Color.White
        )
        Spacer(Modifier.width(8.dp))
        Text("Khôi phục EPG mặc định", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
