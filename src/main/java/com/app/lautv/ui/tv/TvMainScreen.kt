/*
 * The TV layout. A left sidebar lists the categories (live football first) above the playlist
 * switch, add playlist, EPG settings and the switch to the phone layout; the channel grid shows the
 * selected category and returns to its top on every change. For live football a row of sub-tabs
 * (all, live now, upcoming) heads the grid. Playing a channel goes full screen (TvPlayerOverlay),
 * whose channel list is the grid's; back from there returns to the grid.
 */
package com.app.lautv.ui.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.app.lautv.data.model.Category
import com.app.lautv.data.model.Channel
import com.app.lautv.data.repository.TVRepository
import com.app.lautv.player.TVStreamPlayer
import com.app.lautv.theme.BgCarbon
import com.app.lautv.theme.BgSurface
import com.app.lautv.theme.RedNeon
import com.app.lautv.theme.RedPrimary
import com.app.lautv.theme.TextPrimary
import com.app.lautv.theme.TextSecondary
import com.app.lautv.ui.common.EpgSettingsDialog

/**
 * Each pair is a sub-tab key and its label; the keys are the values selectedFootballSubTab holds
 * and gridChannels matches on, and the key also serves as each tab's list key.
 */
private val FOOTBALL_SUB_TABS = listOf("ALL" to "Tất cả", "LIVE" to "Đang trực tiếp", "UPCOMING" to "Sắp diễn ra")

/**
 * All screen state lives here: the repository flows are collected as state, and local flags drive
 * the selected category, the football sub-tab, the full-screen player and the three dialogs.
 */
@Composable
fun TvMainScreen(repository: TVRepository, player: TVStreamPlayer, onSwitchToPhone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val categories by repository.categories.collectAsState()
    val channels by repository.channels.collectAsState()
    val liveFootballChannels by repository.liveFootballChannels.collectAsState()
    val isLiveFootballLoading by repository.isLiveFootballLoading.collectAsState()
    val playlists by repository.playlists.collectAsState()
    val activePlaylistId by repository.activePlaylistId.collectAsState()
    // Kept as a State object rather than unwrapped with by, so TvMainScreenChannelItem receives
    // the State itself.
    val isEpgLoaded = repository.isEpgLoaded.collectAsState()
    // isEpgLoaded stays true when another guide loads; its time changes and the cards read it again.
    val epgUpdated by repository.epgLastUpdatedTime.collectAsState()
    // Also kept as a State: its value chooses between the grid and full screen below, and the
    // State itself is passed to the channel item.
    val currentPlayingChannel = player.currentChannel.collectAsState()

    // Empty until categories arrive and the effect below fills it, so the first frames can show an
    // empty title and no channels.
    val selectedCategory = remember { mutableStateOf("") }
    val selectedFootballSubTab = remember { mutableStateOf("ALL") }
    // isPlayingFullscreen picks which layout composes; hasPlayed records that the overlay has been
    // shown at least once, which decides where focus goes when the grid comes back.
    val isPlayingFullscreen = remember { mutableStateOf(false) }
    val hasPlayed = remember { mutableStateOf(false) }
    val showPlaylistSwitch = remember { mutableStateOf(false) }
    val showAddPlaylist = remember { mutableStateOf(false) }
    val showEpgSettings = remember { mutableStateOf(false) }
    // Hoisted here so that both a category change and the football tabs can scroll the same grid.
    val channelGridState = rememberLazyGridState()
    val sidebarFocusRequester = remember { FocusRequester() }
    val gridFocusRequester = remember { FocusRequester() }

    // A new playlist keeps the selection when it has the same category, else takes its first one.
    LaunchedEffect(categories) {
        // Worked case: a selection of "" with categories [live football, News, Sports] picks News,
        // because live football is skipped for the first pick; if live football is the only
        // category, it is chosen. An empty list leaves the selection untouched.
        if (categories.isNotEmpty() && categories.none { it.id == selectedCategory.value }) {
            selectedCategory.value = (categories.firstOrNull { it.id != TVRepository.LIVE_FOOTBALL_ID } ?: categories.first()).id
        }
    }
    // Keyed on the selected id, so this runs on every change of category, including the first
    // assignment made above.
    LaunchedEffect(selectedCategory.value) { scrollChannelGridToTop(channelGridState) }

    val isFootball = selectedCategory.value == TVRepository.LIVE_FOOTBALL_ID
    // Recomputed only when one of its keys changes. The sub-tab is a key even outside football, so
    // switching tabs there just recomputes the same category filter.
    val gridChannels = remember(isFootball, channels, liveFootballChannels, selectedCategory.value, selectedFootballSubTab.value) {
        if (isFootball) {
            // The sub-tabs split on the name alone: a name containing " | " counts as upcoming and
            // any other as live, so "X | Y" lands in UPCOMING and "X" in LIVE. Any other key,
            // including "ALL", shows the whole list.
            when (selectedFootballSubTab.value) {
                "LIVE" -> liveFootballChannels.filter { " | " !in it.name }
                "UPCOMING" -> liveFootballChannels.filter { " | " in it.name }
                else -> liveFootballChannels
            }
        } else {
            // Other categories match channel.category against the selected id exactly; a category
            // with no matching channels gives an empty list and the notice further down.
            channels.filter { it.category == selectedCategory.value }
        }
    }

    val playing = currentPlayingChannel.value
    // Full screen needs both the flag and a playing channel; if the flag is set but no channel is
    // playing, the grid shows instead. The return stops composition here, so the sidebar, grid and
    // dialogs are not composed while the overlay is up.
    if (isPlayingFullscreen.value && playing != null) {
        LaunchedEffect(Unit) { hasPlayed.value = true }
        // The overlay gets gridChannels, so its channel list is the grid exactly as currently
        // filtered, football sub-tab included.
        TvPlayerOverlay(repository, player, playing, gridChannels, isPlayingFullscreen)
        return
    }

    // Focus starts in the sidebar and comes back to the grid after playing.
    LaunchedEffect(Unit) {
        // Because the full-screen branch returns before this effect, leaving the overlay brings
        // the effect back into composition and it runs again, now with hasPlayed true.
        // requestFocus throws when the requester is not attached to a node, and runCatching drops
        // that error instead of crashing.
        runCatching { if (hasPlayed.value) gridFocusRequester.requestFocus() else sidebarFocusRequester.requestFocus() }
    }

    Row(Modifier.fillMaxSize().background(BgCarbon)) {
        Column(
            Modifier
                .width(220.dp)
                .fillMaxHeight()
                .background(BgSurface)
                .padding(horizontal = 10.dp, vertical = 14.dp)
        ) {
            Text("LAUTV", color = RedNeon, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(horizontal = 6.dp))
            // Shows the active playlist's name, or an empty line when no playlist matches
            // activePlaylistId.
            Text(
                playlists.find { it.id == activePlaylistId }?.name.orEmpty(),
                color = TextSecondary, fontSize = 11.sp, maxLines = 1,
                modifier = Modifier.padding(horizontal = 6.dp)
            )
            Spacer(Modifier.height(10.dp))
            LazyColumn(
                Modifier.weight(1f).focusRequester(sidebarFocusRequester),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                contentPadding = PaddingValues(vertical = 4.dp)
            ) {
                // Each row's key is its category id, so rows keep their identity and focus when
                // the category list is replaced.
                items(
                    count = categories.size,
                    key = TvLeftSidebarItemKey({ (it as Category).id }, categories),
                    contentType = TvLeftSidebarItemContentType(TvLeftSidebarNullContentType, categories)
                ) { index ->
                    TvLeftSidebarItem(categories, index, selectedCategory.value) { selectedCategory.value = it }
                }
            }
            Spacer(Modifier.height(8.dp))
            TvSidebarButton("Danh sách phát", Icons.Default.SwapHoriz) { showPlaylistSwitch.value = true }
            TvSidebarButton("Thêm danh sách phát", Icons.Default.Add) { showAddPlaylist.value = true }
            TvSidebarButton("Cài đặt EPG", Icons.Default.Event) { showEpgSettings.value = true }
            // onSwitchToPhone is passed through unchanged; the caller decides what switching the
            // layout does.
            TvSidebarButton("Giao diện điện thoại", Icons.Default.PhoneAndroid, onSwitchToPhone)
        }

        Column(Modifier.weight(1f).fillMaxHeight().padding(start = 20.dp, top = 16.dp, end = 12.dp)) {
            // Shows the category name with its count, e.g. "News (12)"; for live football the
            // count is taken after the sub-tab filter.
            Text(
                "${categories.find { it.id == selectedCategory.value }?.name.orEmpty()} (${gridChannels.size})",
                color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            // Football is left out here because its empty text sits inside the header under the
            // tabs, where it can also say that loading is in progress.
            if (gridChannels.isEmpty() && !isFootball) {
                Text("Không có kênh", color = TextSecondary, fontSize = 13.sp)
            }
            // Rebuilt when the grid list changes or a new guide time arrives, so the cards read
            // the EPG again; the other arguments are State objects whose current values are read
            // when used.
            val channelItem = remember(gridChannels, epgUpdated) {
                TvMainScreenChannelItem(gridChannels, repository, player, isEpgLoaded, currentPlayingChannel, isPlayingFullscreen)
            }
            // Keyed only on the scope and the grid state; the selected tab is read through the
            // MutableState it is given, so one instance serves every selection.
            val footballTabItem = remember(scope, channelGridState) {
                TvFootballTabItem(FOOTBALL_SUB_TABS, selectedFootballSubTab, scope, channelGridState)
            }
            // The football sub-tab row is the grid's one full-width header.
            val headers: List<Any?> = if (isFootball) listOf(FOOTBALL_SUB_TABS) else emptyList()
            // Adaptive(176.dp) fits as many columns as the width allows, each at least 176 dp,
            // which leaves a margin around the 170 dp cards.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(176.dp),
                state = channelGridState,
                modifier = Modifier.fillMaxSize().focusRequester(gridFocusRequester),
                contentPadding = PaddingValues(vertical = 6.dp, horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // headers holds zero or one entry, so the tab row exists only for football; its
                // key is "football_tabs_0" and maxLineSpan stretches it across every column.
                items(
                    count = headers.size,
                    key = TvGridIndexedKey({ idx, _ -> "football_tabs_$idx" }, headers),
                    span = TvGridIndexedItemSpan({ spanScope, _, _ -> GridItemSpan(spanScope.maxLineSpan) }, headers),
                    contentType = TvGridIndexedNullType(headers)
                ) {
                    Column {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(4.dp)) {
                            items(
                                count = FOOTBALL_SUB_TABS.size,
                                key = TvFootballItemKey({ (it as Pair<*, *>).first!! }, FOOTBALL_SUB_TABS),
                                contentType = TvFootballItemContentType(TvNullContentType, FOOTBALL_SUB_TABS)
                            ) { index -> footballTabItem(this, index) }
                        }
                        // With no matches, this shows a loading text while live football loads and
                        // a no-matches text once loading is done.
                        if (gridChannels.isEmpty()) {
                            Text(
                                if (isLiveFootballLoading) "Đang tải..." else "Không có trận đấu",
                                color = TextSecondary, fontSize = 13.sp, modifier = Modifier.padding(8.dp)
                            )
                        }
                    }
                }
                // Channel ids become item keys, so ids must be unique within gridChannels, because
                // lazy grids reject duplicate keys.
                items(
                    count = gridChannels.size,
                    key = TvMainScreenItemKey({ (it as Channel).id }, gridChannels),
                    contentType = TvMainScreenItemContentType(TvNullContentType, gridChannels)
                ) { index -> channelItem(this, index) }
            }
        }
    }

    // The dialogs are composed after the Row, so they draw over it, and each closes by clearing
    // its flag. Picking a playlist calls selectPlaylist first, and any new categories then pass
    // through the selection effect above.
    if (showPlaylistSwitch.value) {
        TvPlaylistSwitchDialog(playlists, activePlaylistId, { id ->
            repository.selectPlaylist(id)
            showPlaylistSwitch.value = false
        }) { showPlaylistSwitch.value = false }
    }
    if (showAddPlaylist.value) {
        // The add dialog receives the screen's coroutine scope together with the repository.
        TvAddPlaylistDialog(repository, scope) { showAddPlaylist.value = false }
    }
    if (showEpgSettings.value) {
        EpgSettingsDialog(repository) { showEpgSettings.value = false }
    }
}

/** A sidebar action with the focus look of the category rows. */
@Composable
private fun TvSidebarButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    val isFocused = remember { mutableStateOf(false) }
    // Scales to 1.04 rather than the cards' 1.05; unfocused, the button is transparent with no
    // border, so only the focused action stands out in the sidebar.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .zIndex(if (isFocused.value) 10f else 0f)
            .scale(if (isFocused.value) 1.04f else 1f)
            .onFocusChanged(FocusFlagUpdater(isFocused)),
        shape = RoundedCornerShape(8.dp),
        color = if (isFocused.value) RedPrimary else Color.Transparent,
        border = if (isFocused.value) BorderStroke(2.dp, RedNeon) else null
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(16.dp), tint = if (isFocused.value) Color.White else TextSecondary)
            Spacer(Modifier.width(10.dp))
            Text(label, color = if (isFocused.value) Color.White else TextSecondary, fontSize = 12.5.sp, maxLines = 1)
        }
    }
}
