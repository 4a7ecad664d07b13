/*
 * The phone layout: a top bar (playlist refresh, add playlist, EPG settings, TV mode, active
 * users), the video of the playing channel with its server, quality, aspect and full-screen
 * controls, and four bottom tabs: channels (search, category chips, live-football sub-tabs, the
 * channel list), favourites, playlists and settings. Snackbars report the playlist actions. The
 * schedule dialog opens for the channel held in the selected-EPG-channel state.
 */
package com.app.lautv.ui.phone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.app.lautv.data.model.Category
import com.app.lautv.data.model.Channel
import com.app.lautv.data.model.cleanName
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer
import com.app.lautv.theme.BgCarbon
import com.app.lautv.theme.BgElevated
import com.app.lautv.theme.BgSurface
import com.app.lautv.theme.BorderSubtle
import com.app.lautv.theme.RedDark
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextMuted
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary
import com.app.lautv.ui.common.EpgScheduleDialog
import com.app.lautv.ui.common.EpgSettingsDialog
import com.app.lautv.ui.common.QualityOption
import com.app.lautv.ui.common.blackRedOutlinedColors
import com.app.lautv.widget.CommunityWidgetProvider
import kotlinx.coroutines.launch

/**
 * Entries of the quality menu. The first entry's label is also shown when player.quality is null.
 * The last value repeats the line count from the label and is null for the automatic entry.
 */
private val QUALITY_OPTIONS = listOf(
    QualityOption("auto", "Tự động", "Theo tốc độ mạng", null),
    QualityOption("1080", "1080p", "Full HD", 1080),
    QualityOption("720", "720p", "HD", 720),
    QualityOption("480", "480p", "SD", 480),
    QualityOption("360", "360p", "Tiết kiệm dữ liệu", 360),
)

// The live-football manager names a match that has not started "<time> | <home> vs <away>" and a
// live one "<home> vs <away>": that is the only split its channels carry.
private const val FOOTBALL_ALL = "ALL"
private const val FOOTBALL_LIVE = "LIVE"
private const val FOOTBALL_UPCOMING = "UPCOMING"
/**
 * Sub-tab ids paired with their labels. The id is both the LazyRow item key (through
 * FootballSubTabKey) and the value stored in selectedFootballSubTab.
 */
private val FOOTBALL_SUB_TABS = listOf(FOOTBALL_ALL to "Tất cả", FOOTBALL_LIVE to "Đang trực tiếp", FOOTBALL_UPCOMING to "Sắp diễn ra")

/**
 * Any name containing " | " counts as upcoming. For example, "20:00 | A vs B" is upcoming and "A
 * vs B" is live.
 */
private fun Channel.isUpcomingMatch() = " | " in name

@Composable
fun PhoneMainScreen(repository: TVRepository, player: TVStreamPlayer, onSwitchToTv: () -> Unit) {
    // The context serves two purposes: the full-screen branch casts it to Activity for the window,
    // and the settings links start activities with it.
    val context = LocalContext.current
    // Coroutines launched here, including the add dialog's loads and the snackbars, are cancelled
    // when PhoneMainScreen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Each emission of these repository flows recomposes the screen with the new value.
    val channels by repository.channels.collectAsState()
    val categories by repository.categories.collectAsState()
    val footballChannels by repository.liveFootballChannels.collectAsState()
    // isLiveFootballLoading and isEpgLoaded stay State objects rather than delegated values. This
    // lets them be handed to CategoryChipItem and PhoneChannelList, which read .value themselves.
    val isLiveFootballLoading = repository.isLiveFootballLoading.collectAsState()
    val isEpgLoaded = repository.isEpgLoaded.collectAsState()
    val playlists by repository.playlists.collectAsState()
    val activePlaylistId by repository.activePlaylistId.collectAsState()
    val activeUsers by repository.activeUsers.collectAsState()
    // Also kept as a State, because PhoneChannelList receives it as one.
    val currentChannel = player.currentChannel.collectAsState()

    // While this is non-null, the schedule dialog at the end of this function is shown. The
    // channel lists receive the state to set it, and dismissing the dialog clears it.
    val selectedEpgChannel = remember { mutableStateOf<Channel?>(null) }
    // null shows every channel of the playlist; a chip selects one category.
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    // Starts at ALL and is never reset here. While the sub-tabs are hidden, the filter ignores it.
    val selectedFootballSubTab = remember { mutableStateOf(FOOTBALL_ALL) }
    var searchQuery by remember { mutableStateOf("") }
    // Bottom tab: 0 channels, 1 favourites, 2 playlists, and any other value shows settings.
    var selectedTab by remember { mutableIntStateOf(0) }
    var showAddDialog by remember { mutableStateOf(false) }
    var showEpgDialog by remember { mutableStateOf(false) }
    // Separate list states keep the scroll positions of the channel list and the favourites list
    // apart across tab switches. The chips and football sub-tabs also receive channelListState.
    val channelListState = rememberLazyListState()
    val favoriteListState = rememberLazyListState()

    val playing = currentChannel.value
    // Full screen ends when playback stops, so the next channel starts in the normal layout.
    var isFullScreen by remember(playing == null) { mutableStateOf(false) }
    // The full-screen branch composes only the video and returns early. The Scaffold, the add and
    // EPG dialogs and the schedule dialog below are not composed while it is active.
    if (isFullScreen && playing != null) {
        // as? gives null when the context is not an Activity; the system bars are then left as
        // they are.
        val activity = context as? Activity
        // Keyed on Unit, this effect runs once each time full screen is entered. It hides the
        // system bars, and its last expression, ShowSystemBarsEffect(activity), is the result
        // whose dispose runs when full screen ends or the screen leaves.
        DisposableEffect(Unit) {
            activity?.window?.let { window ->
                WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
            }
            ShowSystemBarsEffect(activity)
        }
        // While full screen is composed, Back only leaves full screen instead of going back
        // through the activity.
        BackHandler { isFullScreen = false }
        // The same player is shown with fullScreen true. The toggle only clears isFullScreen; the
        // next composition then takes the normal layout.
        PhoneVideoPlayer(player, playing, true, { isFullScreen = false }, Modifier.fillMaxSize().background(Color.Black))
        return
    }

    Scaffold(
        containerColor = BgCarbon,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            Row(
                Modifier.fillMaxWidth().background(BgSurface).windowInsetsPadding(WindowInsets.statusBars).padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("LAUTV", color = RedNeon, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(10.dp))
                Icon(Icons.Default.Group, "Người dùng đang hoạt động", Modifier.size(16.dp), tint = TextSecondary)
                // The live active-user count is shown next to the group icon, with a leading space
                // as a separator.
                Text(" $activeUsers", color = TextSecondary, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // The snackbar action object is built and invoked right away inside the launched
                // coroutine, so the refresh and its message share one coroutine.
                IconButton(onClick = { scope.launch { RefreshActivePlaylistSnackbar(repository, snackbarHostState)() } }, content = ComposableSingletonsPhoneScreens.refreshPlaylistIcon)
                // The add and EPG buttons only raise flags. The dialogs themselves are composed
                // after the Scaffold.
                IconButton(onClick = { showAddDialog = true }, content = ComposableSingletonsPhoneScreens.addPlaylistIcon)
                IconButton(onClick = { showEpgDialog = true }, content = ComposableSingletonsPhoneScreens.epgIcon)
                IconButton(onClick = onSwitchToTv, content = ComposableSingletonsPhoneScreens.tvModeIcon)
            }
        },
        bottomBar = {
            NavigationBar(containerColor = BgSurface) {
                // One colour set is shared by the four bottom items.
                val colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = RedNeon, selectedTextColor = RedNeon, indicatorColor = BgElevated,
                    unselectedIconColor = TextSecondary, unselectedTextColor = TextSecondary
                )
                // The item order matches the selectedTab values read by the `when` below.
                NavigationBarItem(selectedTab == 0, { selectedTab = 0 }, ComposableSingletonsPhoneScreens.liveTvIcon, label = ComposableSingletonsPhoneScreens.channelLabel, colors = colors)
                NavigationBarItem(selectedTab == 1, { selectedTab = 1 }, ComposableSingletonsPhoneScreens.favoriteIcon, label = ComposableSingletonsPhoneScreens.favoriteLabel, colors = colors)
                NavigationBarItem(selectedTab == 2, { selectedTab = 2 }, ComposableSingletonsPhoneScreens.playlistIcon, label = ComposableSingletonsPhoneScreens.playlistLabel, colors = colors)
                NavigationBarItem(selectedTab == 3, { selectedTab = 3 }, ComposableSingletonsPhoneScreens.sortIcon, label = ComposableSingletonsPhoneScreens.sortLabel, colors = colors)
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The inline video appears only while a channel plays. Its full-screen button sets
            // isFullScreen, which switches to the early-return branch above.
            if (playing != null) {
                PhoneVideoPlayer(player, playing, false, { isFullScreen = true }, Modifier.fillMaxWidth())
            }
            when (selectedTab) {
                0 -> {
                    // The query is trimmed, so text of only spaces counts as no search.
                    val query = searchQuery.trim()
                    // This uses the raw selection, not the validated category below, so the
                    // football view does not depend on categories listing LIVE_FOOTBALL_ID.
                    val isFootball = selectedCategory.value == TVRepository.LIVE_FOOTBALL_ID
                    // A category the active playlist no longer has (after a playlist switch) shows all.
                    val category = selectedCategory.value?.takeIf { id -> categories.any { it.id == id } }
                    // Sub-tabs appear only when the football list holds both kinds. For example,
                    // if every name contains " | ", there are no sub-tabs and the whole list is
                    // shown.
                    val showSubTabs = isFootball && footballChannels.any { it.isUpcomingMatch() } && footballChannels.any { !it.isUpcomingMatch() }
                    // Precedence: an active search, then the football view, then a valid category,
                    // then every channel.
                    val shown = when {
                        // A search looks through every channel, whatever the category.
                        query.isNotEmpty() -> (channels + footballChannels).filter { channel ->
                            channel.cleanName.contains(query, true) || channel.category.contains(query, true) ||
                                repository.getCurrentEpgProgram(channel)?.title?.contains(query, true) == true
                        }
                        // When showSubTabs is false the stored sub-tab is ignored, so a LIVE
                        // choice left from an earlier list cannot hide every match.
                        isFootball -> footballChannels.filter {
                            !showSubTabs || when (selectedFootballSubTab.value) {
                                FOOTBALL_LIVE -> !it.isUpcomingMatch()
                                FOOTBALL_UPCOMING -> it.isUpcomingMatch()
                                else -> true
                            }
                        }
                        // A channel is kept when its category string equals the selected category
                        // id.
                        category != null -> channels.filter { it.category == category }
                        else -> channels
                    }
                    // The clear button is present only while the field has text, and it empties
                    // the untrimmed text.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        placeholder = ComposableSingletonsPhoneScreens.searchPlaceholderText,
                        leadingIcon = ComposableSingletonsPhoneScreens.searchIcon,
                        trailingIcon = if (searchQuery.isNotEmpty()) {
                            { IconButton(onClick = { searchQuery = "" }, content = ComposableSingletonsPhoneScreens.clearIcon) }
                        } else null,
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = blackRedOutlinedColors()
                    )
                    // A single CategoryChipItem is built per composition and shared by every chip
                    // index. It receives the selection state, the scope, the channel list's scroll
                    // state and the football loading flag.
                    val chipItem = CategoryChipItem(categories, selectedCategory, scope, channelListState, isLiveFootballLoading)
                    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip's key is its Category.id. Lazy list keys must be unique, so
                        // two categories with the same id cannot both be listed.
                        items(
                            categories.size,
                            ChipItemKey({ (it as Category).id }, categories),
                            ChipItemContentType(ChipNullContentType, categories)
                        ) { index -> with(chipItem) { invoke(index) } }
                    }
                    // The football sub-tabs and the refresh button appear only while the
                    // live-football category is selected.
                    if (isFootball) {
                        if (showSubTabs) {
                            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // FootballSubTabKey indexes FOOTBALL_SUB_TABS and uses each pair's
                                // first element, such as "LIVE", as the key.
                                items(
                                    FOOTBALL_SUB_TABS.size,
                                    FootballSubTabKey({ (it as Pair<*, *>).first!! }, FOOTBALL_SUB_TABS),
                                    FootballSubTabContentType(FootballSubTabNullContentType, FOOTBALL_SUB_TABS)
                                ) { index -> PhoneMainScreenFootballSubTabItem(index, FOOTBALL_SUB_TABS, selectedFootballSubTab, scope, channelListState) }
                            }
                        }
                        // The button is disabled while a football load is running, so this screen
                        // cannot start a second one on top of it.
                        Button(
                            onClick = { repository.refreshLiveFootball() },
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                            enabled = !isLiveFootballLoading.value,
                            colors = ButtonDefaults.buttonColors(containerColor = RedPrimary),
                            content = ComposableSingletonsPhoneScreens.footballRefreshButtonContent
                        )
                    }
                    // Empty-state choice. An empty list outside search and football shows the
                    // retry message, and an empty football list while loading shows a spinner.
                    // Every other case shows the list, which may be empty, for example a search
                    // with no match.
                    if (shown.isEmpty() && query.isEmpty() && !isFootball) {
                        // Retry refreshes the active playlist in the screen's scope.
                        EmptyPlaylistMessage { scope.refreshActivePlaylist(repository) }
                    } else if (shown.isEmpty() && isFootball && isLiveFootballLoading.value) {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = RedNeon) }
                    } else {
                        // Search results and the football and category lists all share
                        // channelListState, so switching between them keeps one scroll position.
                        PhoneChannelList(shown, channelListState, repository, player, isEpgLoaded, currentChannel, selectedEpgChannel)
                    }
                }
                1 -> {
                    // Favourites are collected from the playlist channels followed by the football
                    // channels, keeping only those flagged as favourite.
                    val favorites = (channels + footballChannels).filter { it.isFavorite }
                    if (favorites.isEmpty()) {
                        Text("Chưa có kênh yêu thích", color = TextMuted, fontSize = 13.sp, modifier = Modifier.padding(24.dp))
                    } else {
                        // Favourites use their own list state, so their scroll position is
                        // separate from the channel tab's.
                        PhoneChannelList(favorites, favoriteListState, repository, player, isEpgLoaded, currentChannel, selectedEpgChannel)
                    }
                }
                2 -> {
                    // The playlist is selected first, then the confirmation snackbar is launched
                    // in the screen's scope.
                    val selectPlaylist: (String) -> Unit = { id ->
                        repository.selectPlaylist(id)
                        scope.launch { ShowPlaylistActivatedSnackbar(snackbarHostState)() }
                    }
                    // Refreshes the playlist with the given id and reports the outcome in a
                    // snackbar from the screen's scope.
                    val refreshPlaylist: (String) -> Unit = { id -> scope.launch { RefreshPlaylistSnackbar(repository, id, snackbarHostState)() } }
                    // Deleting calls the repository directly, with no snackbar.
                    val deletePlaylist: (String) -> Unit = { id -> repository.deletePlaylist(id) }
                    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        item {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("Danh sách phát", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                                Button(
                                    onClick = { showAddDialog = true },
                                    colors = ButtonDefaults.buttonColors(containerColor = RedPrimary),
                                    content = ComposableSingletonsPhoneScreens.addButtonContent
                                )
                            }
                        }
                        // playlistItems adds one row per playlist to this LazyColumn. Each
                        // callback builds a small action object around the matching lambda above
                        // and invokes it at once.
                        playlistItems(
                            playlists,
                            activePlaylistId,
                            onSelectPlaylist = { PhonePlaylistsSelectAction(selectPlaylist, it)() },
                            onRefreshPlaylist = { PhonePlaylistsRefreshAction(refreshPlaylist, it)() },
                            onDeleteClick = { PhonePlaylistsDeleteAction(deletePlaylist, it)() },
                        )
                        // The reset card goes after the playlist rows, at the end of the list.
                        item {
                            Card(
                                modifier = Modifier.fillMaxWidth().clickable {
                                    scope.launch {
                                        repository.resetToDefaultPlaylist()
                                        // This runs in the same coroutine as the reset, so the
                                        // message appears only after resetToDefaultPlaylist
                                        // returns.
                                        showDefaultPlaylistMessage(snackbarHostState)
                                    }
                                },
                                shape = RoundedCornerShape(14.dp),
                                colors = CardDefaults.cardColors(containerColor = BgSurface),
                                border = BorderStroke(1.dp, BorderSubtle),
                                content = ComposableSingletonsPhoneScreens.resetPlaylistCard
                            )
                        }
                    }
                }
                else -> PhoneSettings(
                    onSwitchToTv = onSwitchToTv,
                    onEpgSettings = { showEpgDialog = true },
                    onRefreshEpg = { repository.refreshEpg(true) },
                    onUpdatePlaylist = { scope.launch { RefreshActivePlaylistSnackbar(repository, snackbarHostState)() } },
                    onOpenUrl = { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
                )
            }
        }
    }

    // The dialogs are composed after the Scaffold, so they appear above it. The add dialog
    // receives the screen's scope, so its loads outlive it.
    if (showAddDialog) {
        PhoneAddPlaylistDialog(repository, snackbarHostState, scope) { showAddDialog = false }
    }
    if (showEpgDialog) {
        EpgSettingsDialog(repository) { showEpgDialog = false }
    }
    // The schedule dialog stays open while a channel is selected, and its dismissal clears the
    // selection.
    selectedEpgChannel.value?.let { channel ->
        EpgScheduleDialog(channel, repository) { selectedEpgChannel.value = null }
    }
}

@Composable
private fun PhoneChannelList(
    items: List<Channel>,
    state: LazyListState,
    repository: TVRepository,
    player: TVStreamPlayer,
    isEpgLoaded: State<Boolean>,
    currentChannel: State<Channel?>,
    selectedEpgChannel: MutableState<Channel?>,
) {
    // isEpgLoaded stays true when another guide loads; its time changes and re-reads every row.
    val epgUpdated by repository.epgLastUpdatedTime.collectAsState()
    // Fills the remaining height under the video and the controls above it.
    LazyColumn(Modifier.fillMaxSize(), state = state) {
        // Rows are keyed by Channel.id. key(epgUpdated) around each row discards the row's
        // remembered state whenever the guide time changes, so the programme line is recomputed.
        items(
            items.size,
            PhoneMainScreenChannelListKey({ (it as Channel).id }, items),
            PhoneMainScreenChannelListContentType(PhoneMainScreenChannelListNullContentType, items)
        ) { index -> key(epgUpdated) { PhoneMainScreenChannelListItem(index, items, repository, player, isEpgLoaded, currentChannel, selectedEpgChannel) } }
    }
}

@Composable
private fun EmptyPlaylistMessage(onRetry: () -> Unit) {
    // Shown in place of the channel list when the playlist yields no channels and neither search
    // nor football is active.
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Danh sách phát trống hoặc không tải được", color = TextSecondary, fontSize = 13.sp)
        Spacer(Modifier.size(10.dp))
        Button(onClick = onRetry, colors = ButtonDefaults.buttonColors(containerColor = RedPrimary), content = ComposableSingletonsPhoneScreens.retryButtonContent)
    }
}

/** The playing channel's video with its buffering spinner and controls; fullScreen drops the control row. */
@OptIn(UnstableApi::class)
@Composable
private fun PhoneVideoPlayer(player: TVStreamPlayer, channel: Channel, fullScreen: Boolean, onToggleFullScreen: () -> Unit, modifier: Modifier) {
    // These player flows recompose the video whenever buffering, resize mode or quality changes.
    val isBuffering by player.isBuffering.collectAsState()
    val resizeMode by player.resizeMode.collectAsState()
    val quality by player.quality.collectAsState()
    // The menu flags are remembered per call site, so the inline and full-screen players do not
    // share them.
    var showServers by remember { mutableStateOf(false) }
    var showQualities by remember { mutableStateOf(false) }
    // The ExoPlayer is built on the first playback; this composable recomposes as buffering
    // changes, which picks it up.
    val exoPlayer = player.exoPlayer
    Column(modifier) {
        // Full screen fills the given space. The inline player is a 16:9 black box as wide as the
        // screen.
        Box(if (fullScreen) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
            // factory builds the PlayerView once, with its built-in controller off in favour of
            // the controls below. update reapplies the player and resize mode on each
            // recomposition, and onRelease detaches the player from the view.
            AndroidView(
                factory = { PlayerView(it).apply { useController = false } },
                onRelease = { it.player = null },
                update = { view ->
                    view.player = exoPlayer
                    view.resizeMode = resizeMode
                },
                modifier = Modifier.fillMaxSize()
            )
            // While the player buffers, a spinner is drawn over the video.
            if (isBuffering) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = RedNeon)
            }
            // The aspect and full-screen buttons sit over the video's bottom-right corner in both
            // modes.
            Row(Modifier.align(Alignment.BottomEnd)) {
                // Each press asks the player for the next aspect ratio. The view receives it
                // through the collected resizeMode in update.
                IconButton(onClick = { player.cycleAspectRatio() }) { Icon(Icons.Default.AspectRatio, "Tỉ lệ khung hình", tint = Color.White) }
                IconButton(onClick = onToggleFullScreen) {
                    Icon(if (fullScreen) Icons.Default.FullscreenExit else Icons.Default.Fullscreen, "Toàn màn hình", tint = Color.White)
                }
            }
        }
        // The name, server and quality row appears only in the inline layout.
        if (!fullScreen) {
            Row(Modifier.fillMaxWidth().background(BgSurface).padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(channel.cleanName, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The server menu appears only with more than one candidate URL. Entries are
                // numbered from 1, so index 0 reads "Máy chủ 1", and the check mark follows
                // currentCandidateIndex as read when the menu composes.
                if (channel.candidateUrls.size > 1) {
                    Box {
                        OutlinedButton(onClick = { showServers = true }, contentPadding = PaddingValues(horizontal = 10.dp), content = ComposableSingletonsPhoneScreens.serverButtonContent)
                        DropdownMenu(showServers, { showServers = false }) {
                            channel.candidateUrls.indices.forEach { i ->
                                DropdownMenuItem(
                                    text = { Text("Máy chủ ${i + 1}" + if (i == player.currentCandidateIndex) " ✓" else "") },
                                    onClick = { showServers = false; player.playCandidate(i) }
                                )
                            }
                        }
                    }
                }
                // The quality menu is always present, even for a channel with a single server.
                Spacer(Modifier.width(6.dp))
                Box {
                    OutlinedButton(onClick = { showQualities = true }, contentPadding = PaddingValues(horizontal = 10.dp)) {
                        // With no quality chosen, the first option's label, "Tự động", is shown.
                        Text(quality?.label ?: QUALITY_OPTIONS[0].label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }
                    DropdownMenu(showQualities, { showQualities = false }) {
                        // Each entry closes the menu and passes the whole option to setQuality.
                        QUALITY_OPTIONS.forEach { option ->
                            DropdownMenuItem(
                                text = { Text("${option.label} · ${option.desc}") },
                                onClick = { showQualities = false; player.setQuality(option) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Settings hold no state of their own; every button only calls the callback it is given.
 */
@Composable
private fun PhoneSettings(
    onSwitchToTv: () -> Unit,
    onEpgSettings: () -> Unit,
    onRefreshEpg: () -> Unit,
    onUpdatePlaylist: () -> Unit,
    onOpenUrl: (String) -> Unit,
) {
    // Red marks the main actions, and dark marks the secondary ones.
    val red = ButtonDefaults.buttonColors(containerColor = RedPrimary)
    val dark = ButtonDefaults.buttonColors(containerColor = BgElevated)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(content = ComposableSingletonsPhoneScreens.appSettingsTitle)
        item {
            Card(
                colors = CardDefaults.cardColors(containerColor = RedDark),
                border = BorderStroke(1.dp, RedNeon),
                content = ComposableSingletonsPhoneScreens.freeNoticeCard
            )
        }
        // Switching to TV mode uses the same callback as the top bar's TV button.
        item { Button(onSwitchToTv, Modifier.fillMaxWidth(), colors = red, content = ComposableSingletonsPhoneScreens.tvModeButtonContent) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onEpgSettings, Modifier.weight(1f), colors = dark, content = ComposableSingletonsPhoneScreens.epgButtonContent)
                // The caller passes true to refreshEpg for this button.
                Button(onRefreshEpg, Modifier.weight(1f), colors = dark, content = ComposableSingletonsPhoneScreens.refreshButtonContent)
            }
        }
        // Updating the playlist here uses the same refresh-and-snackbar path as the top bar's
        // refresh button.
        item { Button(onUpdatePlaylist, Modifier.fillMaxWidth(), colors = dark, content = ComposableSingletonsPhoneScreens.updatePlaylistButtonContent) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Links come from CommunityWidgetProvider's constants. The caller's opener wraps
                // startActivity in runCatching, so a link that no installed app can open does not
                // crash the screen.
                OutlinedButton({ onOpenUrl(CommunityWidgetProvider.URL_ADMIN) }, Modifier.weight(1f), content = ComposableSingletonsPhoneScreens.contactAdminButtonContent)
                OutlinedButton({ onOpenUrl(CommunityWidgetProvider.URL_GROUP) }, Modifier.weight(1f), content = ComposableSingletonsPhoneScreens.joinGroupButtonContent)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ onOpenUrl(CommunityWidgetProvider.URL_WEB) }, Modifier.weight(1f), colors = dark, content = ComposableSingletonsPhoneScreens.websiteButtonContent)
                Button({ onOpenUrl(CommunityWidgetProvider.URL_DONATE) }, Modifier.weight(1f), colors = red, content = ComposableSingletonsPhoneScreens.donateButtonContent)
            }
        }
    }
}
