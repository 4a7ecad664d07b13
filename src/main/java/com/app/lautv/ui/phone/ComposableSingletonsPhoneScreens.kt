/*
 * Holds fixed icon, label and button-body lambdas for the phone screens. Each one is built once,
 * when the object is first used, and every later access returns that same instance. Because
 * callers always get the same reference, Compose sees an unchanged lambda each time the calling
 * screen recomposes. The receiver type of each value matches the slot it is written for: none for
 * icon or placeholder slots, RowScope for button bodies, ColumnScope for card bodies and
 * LazyItemScope for a lazy list item. Nothing here reads state, so the output depends only on the
 * theme colors and the composition locals at the call site.
 */
package com.app.lautv.ui.phone

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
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
import com.app.lautv.theme.TextMuted
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary

// Shared, state-free composable lambdas used by the phone screens.
internal object ComposableSingletonsPhoneScreens {
    /**
     * These single icons have no size modifier, so they draw at the Material Icon default of 24dp.
     * The text passed after the vector is the contentDescription that accessibility services read
     * aloud.
     */
    val refreshPlaylistIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Cập nhật Playlist", tint = RedNeon) }

    val addPlaylistIcon: @Composable () -> Unit = { Icon(Icons.Default.Add, "Thêm Playlist", tint = Color.White) }

    val epgIcon: @Composable () -> Unit = { Icon(Icons.Default.CalendarToday, "Cài đặt EPG", tint = TextSecondary) }

    val tvModeIcon: @Composable () -> Unit = { Icon(Icons.Default.Tv, "Mode TV", tint = TextSecondary) }

    val searchPlaceholderText: @Composable () -> Unit = { Text("Tìm kiếm theo tên chương trình phát sóng, thể loại...", color = TextMuted, fontSize = 13.sp) }

    /**
     * A null contentDescription means accessibility services skip this icon. It is decorative next
     * to the placeholder text, which already describes the field.
     */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Default.Search, null, tint = TextMuted) }

    val clearIcon: @Composable () -> Unit = { Icon(Icons.Default.Clear, "Xóa", tint = TextSecondary) }

    /**
     * This icon and the labels below set no tint or color, so they take LocalContentColor from
     * wherever they are placed. The enclosing component therefore decides their selected and
     * unselected colors.
     */
    val liveTvIcon: @Composable () -> Unit = { Icon(Icons.Default.LiveTv, "Kênh") }

    val channelLabel: @Composable () -> Unit = { Text("Kênh", fontSize = 11.sp) }

    val favoriteIcon: @Composable () -> Unit = { Icon(Icons.Default.Favorite, "Yêu thích") }

    val favoriteLabel: @Composable () -> Unit = { Text("Yêu thích", fontSize = 11.sp) }

    val playlistIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.PlaylistPlay, "Playlist") }

    val playlistLabel: @Composable () -> Unit = { Text("Playlist", fontSize = 11.sp) }

    val sortIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, "Sắp xếp") }

    val sortLabel: @Composable () -> Unit = { Text("Sắp xếp", fontSize = 11.sp) }

    /**
     * The RowScope receiver lets this be passed directly as a material3 Button content slot. The
     * Spacer sets a fixed 8dp gap between the 16dp icon and the bold label.
     */
    val footballRefreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("Cập nhật bóng đá trực tiếp", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * There is no tint or text color here, so both the icon and the text follow the button's
     * content color.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Thử lại", fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    val serverButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Dns, null, modifier = Modifier.size(16.dp), tint = RedNeon)
        Spacer(Modifier.width(6.dp))
        Text("Chọn máy chủ", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * This uses a 4dp gap and unbolded 12sp text, which makes it a lighter variant of the 6dp-gap
     * button bodies above.
     */
    val addButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Thêm", fontSize = 12.sp)
    }

    /**
     * This icon is 20dp, between the 16dp button icons and the 24dp default. It keeps a
     * contentDescription because it stands alone with no text beside it.
     */
    val refreshSmallIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, "Cập nhật", modifier = Modifier.size(20.dp), tint = RedNeon) }

    val activateButtonContent: @Composable RowScope.() -> Unit = { Text("Kích hoạt", fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }

    /**
     * The icon's contentDescription repeats the text label, so screen readers may announce the
     * word twice.
     */
    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Delete, "Xóa", modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(4.dp))
        Text("Xóa", fontSize = 11.sp)
    }

    /**
     * CenterVertically centers the single icon against the two-line text Column. The 14dp padding
     * sits inside whatever card supplies the ColumnScope.
     */
    val resetPlaylistCard: @Composable ColumnScope.() -> Unit = {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Refresh, null, tint = RedNeon)
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Đặt lại về danh sách phát LAUTV (Mặc định)", color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("Danh sách kênh tổng hợp mặc định", color = TextSecondary, fontSize = 11.sp)
            }
        }
    }

    /**
     * The LazyItemScope receiver lets this title be handed straight to LazyListScope.item as its
     * content.
     */
    val appSettingsTitle: @Composable LazyItemScope.() -> Unit = { Text("Cài đặt ứng dụng", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) }

    /**
     * This has no size modifier, so the icon keeps the 24dp default here, larger than the 16dp
     * icons in the smaller buttons.
     */
    val tvModeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Tv, contentDescription = null, tint = Color.White)
        Spacer(Modifier.width(8.dp))
        Text("Mode Android TV (D-Pad)", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * The 12.5sp size is fractional, which sp allows. It gives this label and the one below a size
     * between the 12sp and 13sp text used elsewhere.
     */
    val epgButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.CalendarToday, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        Spacer(Modifier.width(6.dp))
        Text("Cài đặt EPG", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }

    val refreshButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(16.dp), tint = RedNeon)
        Spacer(Modifier.width(6.dp))
        Text("Làm mới", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }

    val updatePlaylistButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Refresh, null, tint = RedNeon)
        Spacer(Modifier.width(8.dp))
        Text("Cập nhật Playlist", color = Color.White, fontWeight = FontWeight.Bold)
    }

    /**
     * The body text is lowered to 0.9 alpha and given a 15sp line height for its 11sp size. Its
     * wrapped lines then sit evenly under the emphasized heading row, with a 4dp Spacer between
     * the two.
     */
    val freeNoticeCard: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("⚠️", fontSize = 14.sp)
                Spacer(Modifier.width(6.dp))
                Text("ỨNG DỤNG NÀY HOÀN TOÀN MIỄN PHÍ!", color = Color(0xFFFFD1D6), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
            }
            Spacer(Modifier.height(4.dp))
            Text("Ứng dụng này được chia sẻ hoàn toàn MIỄN PHÍ! Nếu ai đó bán ứng dụng này cho bạn, hãy yêu cầu họ hoàn tiền.", color = Color.White.copy(alpha = 0.9f), fontSize = 11.sp, lineHeight = 15.sp)
        }
    }

    /**
     * maxLines = 1 with the default Clip overflow keeps each link label on one line. If the button
     * is too narrow, the end of the label is cut off rather than wrapped.
     */
    val contactAdminButtonContent: @Composable RowScope.() -> Unit = { Text("💬 Liên hệ Admin", color = Color(0xFF64B5F6), fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1) }

    val joinGroupButtonContent: @Composable RowScope.() -> Unit = { Text("👥 Tham gia nhóm", color = Color(0xFF64B5F6), fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1) }

    /**
     * Unlike the two blue-toned labels above, this label and the donate label use white text. They
     * are meant for buttons whose own background supplies the contrast.
     */
    val websiteButtonContent: @Composable RowScope.() -> Unit = { Text("🌐 Website & Update", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1) }

    val donateButtonContent: @Composable RowScope.() -> Unit = { Text("☕ Donate", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
}
