package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCatalogSearch
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * TV-native live TV browser with category and channel lists.
 *
 * It restores saved category/channel focus.
 */
@Composable
fun ForgeCinematicLiveScreen(
    screen: LiveCatalogScreen.Loaded,
    restore: LiveTvCatalogSnapshot?,
    returnFocusChannelId: LiveChannelId?,
    restoreCategoryId: LiveCategoryId? = null,
    epg: LiveEpgSnapshot?,
    selectedPreviewChannelId: LiveChannelId?,
    previewActive: Boolean,
    previewChannelName: String?,
    previewSlot: @Composable (Modifier) -> Unit,
    actions: ForgeCinematicLiveActions,
    modifier: Modifier = Modifier,
) {
    val coroutineScope = rememberCoroutineScope()
    val categoryList = rememberLazyListState(
        initialFirstVisibleItemIndex = restore?.categoryIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.categoryOffset ?: 0,
    )
    val channelList = rememberLazyListState(
        initialFirstVisibleItemIndex = restore?.channelIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.channelOffset ?: 0,
    )
    val categorySearchFocus = remember { FocusRequester() }
    val channelSearchFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    val categoryListFocus = remember { FocusRequester() }
    val channelListFocus = remember { FocusRequester() }
    val previewButtonFocus = remember { FocusRequester() }
    val previewFocus = remember { FocusRequester() }

    // These values are keyed on screen.sessionId, so a new session discards queries, focus targets
    // and context-menu state and re-reads them from restore.
    var categoryQuery by remember(screen.sessionId) { mutableStateOf(restore?.categoryQuery.orEmpty()) }
    var channelQuery by remember(screen.sessionId) { mutableStateOf(restore?.channelQuery.orEmpty()) }
    var channelQueryCategoryId by remember(screen.sessionId) {
        mutableStateOf(screen.selectedCategoryId)
    }
    var lastSearch by remember(screen.sessionId) { mutableStateOf(restore?.lastSearch) }
    var focusedCategoryId by remember(screen.sessionId) {
        mutableStateOf(restore?.focusedCategoryId)
    }
    var focusedChannelId by remember(screen.sessionId) {
        mutableStateOf(restore?.focusedChannelId)
    }
    var requestedCategoryId by remember(screen.sessionId) {
        mutableStateOf(restore?.focusedCategoryId)
    }
    var requestedChannelId by remember(screen.sessionId) {
        mutableStateOf(restore?.focusedChannelId)
    }
    var pendingChannelRestoreId by remember(screen.sessionId) { mutableStateOf<LiveChannelId?>(null) }
    var autoFocusCategoryList by remember(screen.sessionId) { mutableStateOf(false) }
    var categoryResultsFocused by remember(screen.sessionId) { mutableStateOf(false) }
    var channelResultsFocused by remember(screen.sessionId) { mutableStateOf(false) }
    var focusedChannelIndex by remember(screen.sessionId) {
        mutableStateOf(restore?.channelIndex ?: 0)
    }
    var contextChannel by remember(screen.sessionId) { mutableStateOf<LiveChannelRow?>(null) }
    var contextInputState by remember(screen.sessionId) {
        mutableStateOf(TvContextMenuInputState.Armed)
    }
    var contextReturnChannelId by remember(screen.sessionId) { mutableStateOf<LiveChannelId?>(null) }
    var contextReturnChannelIndex by remember(screen.sessionId) { mutableStateOf(0) }
    // Not keyed on the session, so the clock keeps running across session changes.
    var clockMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Refreshes the clock at each minute boundary.
    LaunchedEffect(Unit) {
        while (true) {
            // Waits only until the next minute boundary rather than a full minute, so the
            // displayed minute changes on time.
            delay(millisUntilNextMinute(System.currentTimeMillis()))
            clockMillis = System.currentTimeMillis()
        }
    }

    val visibleCategories = remember(screen.categories, categoryQuery) {
        LiveCatalogSearch.categories(screen.categories, categoryQuery)
    }
    val visibleChannels = remember(screen.channels, channelQuery) {
        LiveCatalogSearch.channels(screen.channels, channelQuery)
    }
    // The focus target falls back from the requested category, to the screen's selected category,
    // to the first visible one. It is null only when the query hides every category.
    val visibleCategoryFocusId = requestedCategoryId?.takeIf { id ->
        visibleCategories.any { it.id == id }
    } ?: screen.selectedCategoryId.takeIf { id ->
        visibleCategories.any { it.id == id }
    } ?: visibleCategories.firstOrNull()?.id
    val preferredChannelId = liveTvPreferredChannelId(
        returnFocusChannelId,
        screen.lastFocusedChannelId,
        visibleChannels,
    )
    val visibleChannelFocusId = requestedChannelId
        ?.takeIf { id -> visibleChannels.any { it.id == id } }
        ?: preferredChannelId
    // indexOfFirst gives -1 when the focus id is missing or null, and this clamps it to the first
    // row. So selectedChannel is null only when no channels are visible.
    val selectedChannelIndex = visibleChannels.indexOfFirst {
        visibleChannelFocusId != null && it.id == visibleChannelFocusId
    }.coerceAtLeast(0)
    val selectedChannel = visibleChannels.getOrNull(selectedChannelIndex)
    // A null epg also counts as synced, because both comparisons against null hold.
    val epgSynced = epg?.state != LiveEpgState.SYNCING && epg?.state != LiveEpgState.NOT_CONFIGURED

    // The return id and index are recorded before contextChannel is cleared. The effect keyed on
    // contextReturnChannelId then moves focus back to the channel row.
    fun closeContextMenu() {
        contextReturnChannelId = contextChannel?.id
        contextReturnChannelIndex = focusedChannelIndex
        contextChannel = null
        contextInputState = TvContextMenuInputState.Armed
    }

    // Falls back to the first category when the target is hidden, and does nothing when the list
    // is empty. It scrolls only if the row is off screen, so a visible target does not make the
    // list jump.
    fun requestCategoryFocus() {
        val targetIndex = visibleCategories.indexOfFirst { it.id == visibleCategoryFocusId }
            .takeIf { it >= 0 } ?: 0
        val target = visibleCategories.getOrNull(targetIndex) ?: return
        requestedCategoryId = target.id
        coroutineScope.launch {
            if (categoryList.layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) {
                categoryList.scrollToItem(targetIndex)
            }
            categoryFocus.requestAfterFrame()
        }
    }

    // The scroll is forced when the target differs from the current focus id, even if the row
    // seems visible, because that row may not be the one holding focus.
    fun requestChannelFocus(channelId: LiveChannelId) {
        val targetIndex = visibleChannels.indexOfFirst { it.id == channelId }
        if (targetIndex < 0) return
        requestedChannelId = channelId
        coroutineScope.launch {
            if (channelId != visibleChannelFocusId ||
                channelList.layoutInfo.visibleItemsInfo.none { it.index == targetIndex }
            ) {
                channelList.scrollToItem(targetIndex)
            }
            channelFocus.requestAfterFrame()
        }
    }

    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on restoreCategoryId, so each new saved category restores once. The restore waits
    // until the window has focus.
    var restoredSavedFocus by remember(restoreCategoryId) { mutableStateOf(false) }

    LaunchedEffect(restoreCategoryId, windowFocused) {
        if (restoreCategoryId != null && windowFocused && !restoredSavedFocus) {
            restoredSavedFocus = true
            requestedCategoryId = restoreCategoryId
            // With no visible categories, focus goes to the category search field instead.
            autoFocusCategoryList = visibleCategories.isNotEmpty()
            if (!autoFocusCategoryList) {
                categorySearchFocus.requestAfterFrame()
            }
        }
    }

    // The channel query is adjusted only if the category it was typed under still exists. The
    // stale channel targets are also cleared so they are not restored into the new category.
    LaunchedEffect(screen.sessionId, screen.selectedCategoryId) {
        if (screen.categories.any { it.id == channelQueryCategoryId }) {
            channelQuery = LiveCatalogSearch.channelQueryAfterCategoryChange(
                channelQueryCategoryId,
                screen.selectedCategoryId,
                channelQuery,
            )
            requestedChannelId = null
            focusedChannelId = null
        }
        channelQueryCategoryId = screen.selectedCategoryId
    }

    // Restore priority is the explicit return channel, then the saved focused channel. If neither
    // is visible, focus goes to the category list.
    LaunchedEffect(screen.sessionId, returnFocusChannelId) {
        val target = returnFocusChannelId?.takeIf { id ->
            visibleChannels.any { it.id == id }
        } ?: restore?.focusedChannelId?.takeIf { id ->
            visibleChannels.any { it.id == id }
        }
        if (target != null) {
            requestedChannelId = target
            pendingChannelRestoreId = target
        } else {
            requestedCategoryId = screen.selectedCategoryId
            autoFocusCategoryList = true
        }
    }

    // Keyed on visibleChannels, so a target missing from a list that is still loading is retried
    // when the list changes. Focus is requested only after the row appears in the layout, and the
    // restore is consumed once.
    LaunchedEffect(pendingChannelRestoreId, visibleChannels) {
        val targetId = pendingChannelRestoreId ?: return@LaunchedEffect
        val targetIndex = visibleChannels.indexOfFirst { it.id == targetId }
        if (targetIndex < 0) return@LaunchedEffect
        requestedChannelId = targetId
        channelList.scrollToItem(targetIndex)
        // Suspends until the scrolled-to row is laid out, since focusing a row that is not
        // composed has no effect.
        snapshotFlow {
            channelList.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
        }.first { it }
        channelFocus.requestAfterFrame()
        pendingChannelRestoreId = null
        actions.consumeRestore()
    }

    // This mirrors the channel restore for the category list. The flag is cleared and the restore
    // consumed only after focus lands.
    LaunchedEffect(autoFocusCategoryList, visibleCategories) {
        if (!autoFocusCategoryList) return@LaunchedEffect
        val targetIndex = visibleCategories.indexOfFirst { it.id == visibleCategoryFocusId }
        if (targetIndex < 0) return@LaunchedEffect
        requestedCategoryId = visibleCategories[targetIndex].id
        if (categoryList.layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) {
            categoryList.scrollToItem(targetIndex)
        }
        snapshotFlow {
            categoryList.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
        }.first { it }
        categoryFocus.requestAfterFrame()
        autoFocusCategoryList = false
        actions.consumeRestore()
    }

    // When the query filters out the focused category, focus moves to the nearest visible one, or
    // to the search field if none remain.
    LaunchedEffect(visibleCategories, categoryResultsFocused, focusedCategoryId) {
        if (categoryResultsFocused && focusedCategoryId != null && visibleCategories.none { it.id == focusedCategoryId }) {
            if (visibleCategories.isEmpty()) {
                categorySearchFocus.requestAfterFrame()
            } else {
                requestCategoryFocus()
            }
        }
    }

    LaunchedEffect(visibleChannels, channelResultsFocused, focusedChannelId) {
        if (channelResultsFocused && focusedChannelId != null && visibleChannels.none { it.id == focusedChannelId }) {
            // Keeps the same position, clamped to the list end. For example, index 7 with 5
            // results gives index 4. When the list is empty, both lookups give null and focus goes
            // to the search field.
            val fallback = visibleChannels.getOrNull(focusedChannelIndex.coerceAtMost(visibleChannels.lastIndex))
                ?: visibleChannels.lastOrNull()
            requestedChannelId = fallback?.id
            if (fallback == null) {
                channelSearchFocus.requestAfterFrame()
            } else {
                requestChannelFocus(fallback.id)
            }
        }
    }

    // Prefers the same channel, then the same index clamped to the list end, then the last row.
    // The id is cleared first so this runs once per menu close.
    LaunchedEffect(contextReturnChannelId, visibleChannels) {
        val pendingId = contextReturnChannelId ?: return@LaunchedEffect
        val fallback = visibleChannels.firstOrNull { it.id == pendingId }
            ?: visibleChannels.getOrNull(contextReturnChannelIndex.coerceAtMost(visibleChannels.lastIndex))
            ?: visibleChannels.lastOrNull()
        contextReturnChannelId = null
        fallback?.let { channel ->
            requestChannelFocus(channel.id)
        }
    }

    // Enabled only while a query is non-blank, so Back otherwise passes to outer handlers. Each
    // press clears one query, starting with the list searched last.
    BackHandler(enabled = categoryQuery.isNotBlank() || channelQuery.isNotBlank()) {
        if (lastSearch == LiveTvSearchTarget.Categories && categoryQuery.isNotBlank()) {
            categoryQuery = ""
        } else if (lastSearch == LiveTvSearchTarget.Channels && channelQuery.isNotBlank()) {
            channelQuery = ""
        } else if (channelQuery.isNotBlank()) {
            channelQuery = ""
        } else {
            categoryQuery = ""
        }
    }

    // A blank logo URL is treated the same as no logo.
    val rawLogoUrl = selectedChannel?.logoUrl?.takeIf { it.isNotBlank() }
    var ambientUrl by remember { mutableStateOf<String?>(null) }
    // Switching from one ambient URL to another waits a short moment first.
    LaunchedEffect(rawLogoUrl) {
        if (ambientUrl != null && ambientUrl != rawLogoUrl) {
            delay(200L)
        }
        ambientUrl = rawLogoUrl
    }
    // This lets the callback compare against the current URL without being recreated on each
    // change.
    val latestAmbientUrl by rememberUpdatedState(ambientUrl)
    var resolvedAmbientCount by remember { mutableIntStateOf(0) }
    // Only loads accepted against the latest URL bump the counter. Bumping it reruns the color
    // effect so it can pick up the newly cached colors.
    val handleAmbientLoaded: (String) -> Unit = { loadedUrl ->
        if (acceptAmbientResult(loadedUrl, latestAmbientUrl)) {
            resolvedAmbientCount++
        }
    }
    var cinematicAmbientColors by remember { mutableStateOf<ForgeAmbientColors?>(null) }
    LaunchedEffect(ambientUrl, resolvedAmbientCount) {
        val url = ambientUrl
        val cached = url?.let { liveAmbientInfo(it) }
        when {
            url == null -> {
                cinematicAmbientColors = null
            }
            cached != null -> {
                cinematicAmbientColors = cached.colors
            }
            else -> {
                delay(1500L)
                // Falls back to neutral unless a new ambient result restarts this effect first.
                cinematicAmbientColors = null
            }
        }
    }
    val generalPreferences = LocalForgeGeneralPreferences.current
    // When dynamic background is off, the neutral colors are used even if extracted colors exist.
    val ambientColors = cinematicAmbientColors
        ?.takeIf { generalPreferences.dynamicBackground }
        ?: LiveNeutralAmbient
    val ambientMotionMs = forgeMotionMs(260)
    val animatedAmbientPrimary by animateColorAsState(
        targetValue = ambientColors.primary,
        animationSpec = tween(ambientMotionMs),
        label = "live-ambient-1",
    )
    val animatedAmbientSecondary by animateColorAsState(
        targetValue = ambientColors.secondary,
        animationSpec = tween(ambientMotionMs),
        label = "live-ambient-2",
    )

    val channelNumberWidth = remember(visibleChannels) { liveNumberWidth(visibleChannels) }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(ForgeCinematicColors.Bg)
            .liveAmbience(
                animatedAmbientPrimary,
                animatedAmbientSecondary,
            ),
    ) {
        previewSlot(Modifier)
    }

    contextChannel?.let { contextChannel ->
        LiveChannelMenu(
            contextChannel,
            selectedPreviewChannelId != null && contextChannel.id == selectedPreviewChannelId,
            clockMillis,
            contextInputState,
            {
                closeContextMenu()
            },
            {
                actions.toggleFavorite(contextChannel)
                closeContextMenu()
            },
            {
                actions.removeRecentlyWatched(contextChannel)
                closeContextMenu()
            },
            ::closeContextMenu,
        )
    }
}
