package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.ListItem
import androidx.tv.material3.Text
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCatalogSearch
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Live TV browser with a category row, a channel list and a preview pane. Queries, focus and
 * scroll positions are restored from snapshot and saved again whenever a channel is clicked.
 */
@Composable
private fun ForgeLiveTvBrowser(
    loaded: LiveCatalogScreen.Loaded,
    snapshot: LiveTvCatalogSnapshot?,
    consumeRestore: () -> Unit,
    returnFocusChannelId: LiveChannelId?,
    epg: LiveEpgSnapshot?,
    previewScreen: PlaybackScreen,
    selectedPreviewChannelId: LiveChannelId?,
    previewSource: PlaybackSource?,
    playerController: AndroidPlayerController,
    onPlayerState: (Long, PlayerSignal) -> Unit,
    onPlayerTracks: (Long, PlaybackTracks) -> Unit,
    refreshGuide: () -> Unit,
    openGuide: () -> Unit,
    selectCategory: (LiveCategoryId) -> Unit,
    rememberFocusedChannel: (LiveChannelId) -> Unit,
    back: () -> Unit,
    selectPreview: (LiveChannelRow, LiveTvCatalogSnapshot) -> Unit,
    openFullscreen: (LiveTvCatalogSnapshot) -> Unit,
    toggleFavorite: (LiveChannelRow) -> Unit,
    removeRecentlyWatched: (LiveChannelRow) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // Initial scroll values take effect only when the state is first created.
    val categoryState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.categoryIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.categoryOffset ?: 0,
    )
    val channelState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.channelIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.channelOffset ?: 0,
    )
    val backFocus = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }
    val refreshFocus = remember { FocusRequester() }
    val channelSearchFocus = remember { FocusRequester() }
    val categorySearchFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    // Keyed on sessionId, so a new session resets this state to the snapshot values (or empty).
    var categoryQuery by remember(loaded.sessionId) { mutableStateOf(snapshot?.categoryQuery ?: "") }
    var channelQuery by remember(loaded.sessionId) { mutableStateOf(snapshot?.channelQuery ?: "") }
    // The category the current channel query belongs to, compared against the new selection when
    // the category changes.
    var channelQueryCategoryId by remember(loaded.sessionId) { mutableStateOf(loaded.selectedCategoryId) }
    var lastSearchTarget by remember(loaded.sessionId) { mutableStateOf(snapshot?.lastSearch) }
    var focusedCategoryId by remember(loaded.sessionId) { mutableStateOf(snapshot?.focusedCategoryId) }
    var focusedChannelId by remember(loaded.sessionId) { mutableStateOf(snapshot?.focusedChannelId) }
    var categoryFocusTargetId by remember(loaded.sessionId) { mutableStateOf(snapshot?.focusedCategoryId) }
    var channelFocusTargetId by remember(loaded.sessionId) { mutableStateOf(snapshot?.focusedChannelId) }
    var pendingChannelFocusId by remember(loaded.sessionId) { mutableStateOf<LiveChannelId?>(null) }
    var pendingCategoryFocus by remember(loaded.sessionId) { mutableStateOf(false) }
    var categoryResultsFocused by remember(loaded.sessionId) { mutableStateOf(false) }
    var channelResultsFocused by remember(loaded.sessionId) { mutableStateOf(false) }
    var focusedChannelIndex by remember(loaded.sessionId) { mutableStateOf(snapshot?.channelIndex ?: 0) }
    var contextChannel by remember(loaded.sessionId) { mutableStateOf<LiveChannelRow?>(null) }
    var contextInputState by remember(loaded.sessionId) { mutableStateOf(TvContextMenuInputState.Armed) }
    var restoreAfterContextChannelId by remember(loaded.sessionId) { mutableStateOf<LiveChannelId?>(null) }
    var restoreAfterContextChannelIndex by remember(loaded.sessionId) { mutableStateOf(0) }
    val filteredCategories = remember(loaded.categories, categoryQuery) {
        LiveCatalogSearch.categories(loaded.categories, categoryQuery)
    }
    val filteredChannels = remember(loaded.channels, channelQuery) {
        LiveCatalogSearch.channels(loaded.channels, channelQuery)
    }
    // Order of preference: the category focus target, then the loaded selection, then the first
    // filtered category. Each must be in the filtered list. The result is null only when
    // filteredCategories is empty.
    val visibleSelectedCategory = categoryFocusTargetId
        ?.takeIf { selected -> filteredCategories.any { it.id == selected } }
        ?: loaded.selectedCategoryId.takeIf { selected -> filteredCategories.any { it.id == selected } }
        ?: filteredCategories.firstOrNull()?.id
    val preferredChannelId = liveTvPreferredChannelId(
        returnFocusChannelId,
        loaded.lastFocusedChannelId,
        filteredChannels,
    )
    // Null when there is no valid target and no preferred channel. The Down handler then leaves
    // navigation to the default behaviour.
    val activeChannelFocusId = channelFocusTargetId
        ?.takeIf { candidate -> filteredChannels.any { it.id == candidate } }
        ?: preferredChannelId
    // indexOfFirst gives -1 when the id is absent, and this is coerced to 0. With an empty list
    // the index is 0 and getOrNull gives a null preview.
    val safeIndex = filteredCategories.indexOfFirst { it.id == visibleSelectedCategory }.coerceAtLeast(0)
    val safeChannelIndex = filteredChannels.indexOfFirst { it.id == activeChannelFocusId }.coerceAtLeast(0)
    val preview = filteredChannels.getOrNull(safeChannelIndex)
    // A null epg also passes, since a null state matches neither value. The guide is blocked only
    // while it is syncing or not configured.
    val canGuide = epg?.state != LiveEpgState.SYNCING && epg?.state != LiveEpgState.NOT_CONFIGURED

    // Scrolls the channel list to the given channel (or the current focus target) and focuses it.
    fun requestChannelFocus(channelId: LiveChannelId) {
        // If the requested id was filtered out, this falls back to the active focus target. If
        // neither is listed, nothing happens.
        val targetIndex = filteredChannels.indexOfFirst { it.id == channelId }
            .takeIf { it >= 0 }
            ?: filteredChannels.indexOfFirst { it.id == activeChannelFocusId }
        if (targetIndex < 0) return
        // The focus target is set right away so the next composition moves channelFocus onto this
        // row. The launched scroll then makes the row composed before focus is requested.
        channelFocusTargetId = filteredChannels[targetIndex].id
        coroutineScope.launch {
            channelState.scrollToItem(targetIndex)
            requestLiveFocus(channelFocus)
        }
    }

    // Scrolls the category row to the visible focus target and focuses it.
    fun requestCategoryFocus() {
        // This guard is required because filteredCategories[targetIndex] would throw on an empty
        // list.
        if (filteredCategories.isEmpty()) return
        val targetIndex = filteredCategories.indexOfFirst { it.id == visibleSelectedCategory }.coerceAtLeast(0)
        categoryFocusTargetId = filteredCategories[targetIndex].id
        coroutineScope.launch {
            categoryState.scrollToItem(targetIndex)
            requestLiveFocus(categoryFocus)
        }
    }

    // Closes the context menu and remembers where channel focus has to return.
    fun closeContextMenu() {
        // The id and index are saved before contextChannel is cleared. focusedChannelIndex is the
        // long-pressed row, set by onLongClick.
        restoreAfterContextChannelId = contextChannel?.id
        restoreAfterContextChannelIndex = focusedChannelIndex
        contextChannel = null
        // Re-armed so the next menu starts in its initial input state.
        contextInputState = TvContextMenuInputState.Armed
    }

    // Adjusts the channel query when the selected category changes.
    LaunchedEffect(loaded.sessionId, loaded.selectedCategoryId) {
        channelQuery = LiveCatalogSearch.channelQueryAfterCategoryChange(
            channelQueryCategoryId,
            loaded.selectedCategoryId,
            channelQuery,
        )
        // The category is recorded after the query is computed, so the next change compares
        // against it.
        channelQueryCategoryId = loaded.selectedCategoryId
        channelFocusTargetId = null
        focusedChannelId = null
    }

    // Picks the initial focus: the returned or restored channel, otherwise the selected category.
    LaunchedEffect(loaded.sessionId, returnFocusChannelId) {
        val target = returnFocusChannelId
            ?.takeIf { candidate -> filteredChannels.any { it.id == candidate } }
            ?: snapshot?.focusedChannelId
                ?.takeIf { candidate -> filteredChannels.any { it.id == candidate } }
        if (target != null) {
            channelFocusTargetId = target
            pendingChannelFocusId = target
        } else {
            categoryFocusTargetId = loaded.selectedCategoryId
            pendingCategoryFocus = true
        }
    }

    // Focus is requested only after the target row shows up in visibleItemsInfo, because
    // channelFocus is attached only to a composed row. If the target is not in the filtered list,
    // it stays pending and is tried again when filteredChannels changes. If the keys change while
    // waiting, this effect is cancelled and restarted.
    LaunchedEffect(pendingChannelFocusId, filteredChannels) {
        val target = pendingChannelFocusId ?: return@LaunchedEffect
        val targetIndex = filteredChannels.indexOfFirst { it.id == target }
        if (targetIndex < 0) return@LaunchedEffect
        channelFocusTargetId = target
        channelState.scrollToItem(targetIndex)
        snapshotFlow { channelState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex } }
            .first { it }
        requestLiveFocus(channelFocus)
        // Clearing the target restarts this effect with a null key, which returns at once.
        // consumeRestore runs only after focus has actually landed.
        pendingChannelFocusId = null
        consumeRestore()
    }

    // Same wait-until-visible pattern as for channels, so categoryFocus is requested only once the
    // target button is laid out.
    LaunchedEffect(pendingCategoryFocus, filteredCategories) {
        if (!pendingCategoryFocus) return@LaunchedEffect
        val targetIndex = filteredCategories.indexOfFirst { it.id == visibleSelectedCategory }
        if (targetIndex < 0) return@LaunchedEffect
        categoryFocusTargetId = filteredCategories[targetIndex].id
        categoryState.scrollToItem(targetIndex)
        snapshotFlow { categoryState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex } }
            .first { it }
        requestLiveFocus(categoryFocus)
        pendingCategoryFocus = false
        consumeRestore()
    }

    // Moves focus back into the category row when the focused category is filtered out.
    LaunchedEffect(filteredCategories, categoryResultsFocused, focusedCategoryId) {
        if (!categoryResultsFocused || focusedCategoryId == null) return@LaunchedEffect
        if (filteredCategories.any { it.id == focusedCategoryId }) return@LaunchedEffect
        categoryFocusTargetId = filteredCategories.firstOrNull()?.id
        if (filteredCategories.isEmpty()) return@LaunchedEffect
        categoryState.scrollToItem(0)
        requestLiveFocus(categoryFocus)
    }

    // Moves focus to a nearby channel when the focused channel leaves the list.
    LaunchedEffect(filteredChannels, channelResultsFocused, focusedChannelId) {
        // When the focused channel disappears, focus stays at the same position. Example: focused
        // index 7, the list shrinks to 5, lastIndex is 4, so focus goes to index 4. On an empty
        // list lastIndex is -1, both lookups give null, and no focus is requested.
        if (channelResultsFocused && focusedChannelId != null) {
            if (filteredChannels.any { it.id == focusedChannelId }) return@LaunchedEffect
            val fallbackIndex = focusedChannelIndex.coerceAtMost(filteredChannels.lastIndex)
            val fallbackChannel = filteredChannels.getOrNull(fallbackIndex) ?: filteredChannels.lastOrNull()
            channelFocusTargetId = fallbackChannel?.id
            if (fallbackChannel != null) {
                requestChannelFocus(fallbackChannel.id)
            }
        }
    }

    // After the context menu closes, focus goes back to the same channel if it is still listed.
    // Otherwise it goes to the row at the same index, otherwise to the last row. Example: removing
    // the channel at index 3 from 10 rows leaves 9, and focus lands on the new index 3, the next
    // channel.
    LaunchedEffect(restoreAfterContextChannelId, filteredChannels) {
        val targetId = restoreAfterContextChannelId ?: return@LaunchedEffect
        val fallbackIndex = restoreAfterContextChannelIndex.coerceAtMost(filteredChannels.lastIndex)
        val targetChannel = filteredChannels.firstOrNull { it.id == targetId }
            ?: filteredChannels.getOrNull(fallbackIndex)
            ?: filteredChannels.lastOrNull()

        // Cleared before focusing so this effect does not fire again for the same close.
        restoreAfterContextChannelId = null
        if (targetChannel != null) {
            requestChannelFocus(targetChannel.id)
        }
    }

    val hasLiveTvSearch = categoryQuery.isNotBlank() || channelQuery.isNotBlank()
    // Enabled only while some query is non-blank, so otherwise Back reaches other handlers. Each
    // press clears one query: the last searched field first, then the channel query, then the
    // category query. Example: with both set and Categories searched last, the first Back clears
    // categories, the second clears channels, and the third is not handled here.
    BackHandler(enabled = hasLiveTvSearch) {
        if (lastSearchTarget == LiveTvSearchTarget.Categories && categoryQuery.isNotBlank()) {
            categoryQuery = ""
        } else if (lastSearchTarget == LiveTvSearchTarget.Channels && channelQuery.isNotBlank()) {
            channelQuery = ""
        } else if (channelQuery.isNotBlank()) {
            channelQuery = ""
        } else {
            categoryQuery = ""
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ForgeTvBackButton(
                    back,
                    Modifier
                        .focusRequester(backFocus)
                        .focusProperties {
                            right = guideFocus
                            down = channelSearchFocus
                        },
                )
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        text = stringResource(R.string.cs_live_channels_eyebrow).uppercase(),
                        style = ForgeTvTypography.eyebrow,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.nav_live_tv), style = ForgeTvTypography.screenTitle)
                        Text(
                            text = pluralStringResource(
                                R.plurals.cs_channels_connection,
                                loaded.summary.channelCount,
                                loaded.summary.channelCount,
                                loaded.connectionName,
                            ),
                            style = ForgeTvTypography.metadata,
                        )
                    }
                }
                ForgeTvButton(
                    stringResource(R.string.cs_tv_guide),
                    openGuide,
                    Modifier
                        .focusRequester(guideFocus)
                        .focusProperties {
                            left = backFocus
                            // While the guide is unavailable, moving right stops here instead of
                            // reaching the refresh button, which is given canGuide.
                            right = if (!canGuide) FocusRequester.Cancel else refreshFocus
                            down = channelSearchFocus
                        },
                    true,
                    false,
                    true,
                    1f,
                )
                ForgeTvButton(
                    stringResource(R.string.cs_refresh_guide),
                    refreshGuide,
                    Modifier
                        .focusRequester(refreshFocus)
                        .focusProperties {
                            left = guideFocus
                            down = categorySearchFocus
                        },
                    canGuide,
                    false,
                    true,
                    1f,
                    { Icon(imageVector = Icons.Filled.Refresh, contentDescription = null) },
                )
            }
            Spacer(Modifier.height(5.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The callback records this field as lastSearchTarget, which decides what Back
                // clears first.
                ForgeTvSearchField(
                    channelQuery,
                    { channelQuery = it },
                    stringResource(R.string.cs_search_channels),
                    "liveChannelSearch",
                    channelSearchFocus,
                    backFocus,
                    null,
                    categorySearchFocus,
                    { lastSearchTarget = LiveTvSearchTarget.Channels },
                    ::requestCategoryFocus,
                    Modifier.weight(0.65f),
                )
                ForgeTvSearchField(
                    categoryQuery,
                    { categoryQuery = it },
                    stringResource(R.string.cs_filter_categories),
                    "liveCategorySearch",
                    categorySearchFocus,
                    if (canGuide) refreshFocus else guideFocus,
                    channelSearchFocus,
                    null,
                    { lastSearchTarget = LiveTvSearchTarget.Categories },
                    ::requestCategoryFocus,
                    Modifier.weight(0.35f),
                )
            }
            Spacer(Modifier.height(2.dp))
            if (filteredCategories.isEmpty()) {
                Text(
                    text = stringResource(R.string.cs_no_categories_match),
                    style = ForgeTvTypography.metadata,
                )
            } else {
                LazyRow(
                    state = categoryState,
                    contentPadding = PaddingValues(horizontal = 2.dp, vertical = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // Keys by id so focus and scroll follow the same category as the filter
                    // changes.
                    items(filteredCategories, key = { it.id }) { category ->
                        ForgeTvButton(
                            category.name,
                            { selectCategory(category.id) },
                            Modifier
                                .then(
                                    if (category.id == visibleSelectedCategory) {
                                        // Only the button for visibleSelectedCategory carries
                                        // categoryFocus. Because that id is taken from
                                        // filteredCategories, a non-empty row always has exactly
                                        // one holder.
                                        Modifier.focusRequester(categoryFocus)
                                    } else {
                                        Modifier
                                    },
                                )
                                .focusProperties { up = categorySearchFocus }
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused) {
                                        categoryResultsFocused = true
                                        focusedCategoryId = category.id
                                        categoryFocusTargetId = category.id
                                    } else if (focusedCategoryId == category.id) {
                                        categoryResultsFocused = false
                                    }
                                }
                                .onPreviewKeyEvent { event ->
                                    val target = activeChannelFocusId
                                    // Down from any category jumps straight to the active channel
                                    // instead of the nearest element in the layout.
                                    if (event.type == KeyEventType.KeyDown &&
                                        event.key == Key.DirectionDown &&
                                        target != null
                                    ) {
                                        requestChannelFocus(target)
                                        true
                                    } else {
                                        false
                                    }
                                },
                            true,
                            false,
                            true,
                            1f,
                        )
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier
                        .weight(0.41f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(ForgeTvShapes.medium))
                        .background(ForgeTvColors.surface)
                        .border(1.dp, ForgeTvColors.border, RoundedCornerShape(ForgeTvShapes.medium))
                        .padding(8.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Looked up in the unfiltered categories, so the header still names the
                        // selection when the category filter hides it.
                        val selectedName = loaded.categories.firstOrNull { it.id == loaded.selectedCategoryId }?.name
                            ?: stringResource(R.string.cs_channels)
                        Text(
                            selectedName,
                            color = ForgeTvColors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(filteredChannels.size.toString(), style = ForgeTvTypography.metadata)
                    }
                    Spacer(Modifier.height(3.dp))
                    if (filteredChannels.isEmpty()) {
                        ForgeTvEmptyState(
                            title = stringResource(
                                if (channelQuery.isNotBlank()) R.string.cs_no_results else R.string.cs_nothing_here,
                            ),
                            message = liveTvEmptyMessage(loaded, channelQuery),
                            compact = true,
                        )
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = channelState,
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            itemsIndexed(filteredChannels, key = { _, channel -> channel.id }) { index, channel ->
                                ListItem(
                                    selected = channel.id == selectedPreviewChannelId,
                                    onClick = {
                                        val catalogSnapshot = LiveTvCatalogSnapshot(
                                            categoryQuery = categoryQuery,
                                            channelQuery = channelQuery,
                                            focusedCategoryId = focusedCategoryId,
                                            focusedChannelId = channel.id,
                                            categoryIndex = categoryState.firstVisibleItemIndex,
                                            categoryOffset = categoryState.firstVisibleItemScrollOffset,
                                            channelIndex = channelState.firstVisibleItemIndex,
                                            channelOffset = channelState.firstVisibleItemScrollOffset,
                                            lastSearch = lastSearchTarget,
                                        )
                                        if (channel.id == selectedPreviewChannelId) {
                                            // A click on the channel already in preview opens it
                                            // fullscreen, while any other click selects it for
                                            // preview. Both pass the current queries, focus and
                                            // scroll positions.
                                            openFullscreen(catalogSnapshot)
                                        } else {
                                            selectPreview(channel, catalogSnapshot)
                                        }
                                    },
                                    onLongClick = {
                                        focusedChannelIndex = index
                                        contextChannel = channel
                                    },
                                    headlineContent = { Text(channel.name) },
                                    modifier = Modifier
                                        .then(
                                            if (channel.id == activeChannelFocusId) {
                                                // Only the row for activeChannelFocusId carries
                                                // channelFocus, so moving the target moves where
                                                // requestLiveFocus lands.
                                                Modifier.focusRequester(channelFocus)
                                            } else {
                                                Modifier
                                            },
                                        )
                                        .onFocusChanged { focusState ->
                                            if (focusState.isFocused) {
                                                channelResultsFocused = true
                                                focusedChannelId = channel.id
                                                focusedChannelIndex = index
                                                channelFocusTargetId = channel.id
                                                // Every focused channel is reported upward, and also
                                                // becomes the local focus target.
                                                rememberFocusedChannel(channel.id)
                                            } else if (focusedChannelId == channel.id) {
                                                channelResultsFocused = false
                                            }
                                        }
                                        .onPreviewKeyEvent { event ->
                                            // Up from the first channel returns to the category row.
                                            if (index == 0 &&
                                                event.type == KeyEventType.KeyDown &&
                                                event.key == Key.DirectionUp
                                            ) {
                                                // Up from the first row returns to the category row.
                                                requestCategoryFocus()
                                                true
                                            } else {
                                                false
                                            }
                                        },
                                )
                            }
                        }
                    }
                }

                // The pane shows the focused channel (preview), which can differ from the channel
                // selected for playback.
                ForgeLiveTvInfoPane(
                    preview,
                    epg?.state?.liveTvLabel(),
                    previewScreen,
                    selectedPreviewChannelId,
                    previewSource,
                    playerController,
                    onPlayerState,
                    onPlayerTracks,
                    Modifier
                        .weight(0.59f)
                        .fillMaxHeight(),
                )
            }
        }
        // The menu is drawn only while contextChannel is set. Each action closes it, which
        // schedules the channel focus restore.
        contextChannel?.let { channel ->
            LiveChannelContextMenu(
                channel,
                contextInputState,
                {
                    toggleFavorite(channel)
                    closeContextMenu()
                },
                {
                    removeRecentlyWatched(channel)
                    closeContextMenu()
                },
                ::closeContextMenu,
            )
        }
    }
}
