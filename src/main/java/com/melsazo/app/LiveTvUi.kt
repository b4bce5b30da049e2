/*
 * Renders the live TV browsing screen for a TV remote: a panel for each catalog state and, once
 * loaded, a header with back, guide and refresh buttons, two search fields, a horizontal category
 * row, a channel list and an info pane with a small player preview. ForgeLiveTvScreen chooses the
 * panel from the LiveCatalogScreen state and hands a loaded catalog to ForgeLiveTvBrowser. The
 * browser keeps its query, focus and context-menu state in values remembered per session id. Focus
 * moves use FocusRequesters, explicit focusProperties links and coroutine effects that scroll a
 * list to an index, wait for layout and then request focus. A channel click builds a
 * LiveTvCatalogSnapshot of queries, focus and scroll positions, and the snapshot parameter seeds
 * the same fields when the browser is built again. Plain helper functions with no Compose state
 * decide focus destinations, the preferred channel and the context-menu contents.
 */
package com.melsazo.app

import android.view.KeyEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Icon
import androidx.tv.material3.ListItem
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import com.melsazo.app.i18n.rememberForgeClock
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCatalogSearch
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.live.LiveLogoDiagnostics
import com.melsazo.app.shared.presentation.live.favoritesCategory
import com.melsazo.app.shared.presentation.live.recentlyWatchedCategory
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Decides what a centre press on a channel does. Pressing the channel that is already previewed
 * asks for fullscreen, and any other channel becomes the new preview. With nothing selected (null)
 * the ids never match, so the first press always selects a preview. For example, selected A and
 * pressed A gives OpenFullscreen, while selected A and pressed B gives SelectPreview(B).
 */
fun liveTvChannelCenterAction(
    selectedChannelId: LiveChannelId?,
    pressedChannelId: LiveChannelId,
): LiveTvChannelCenterAction =
    if (selectedChannelId == pressedChannelId) {
        LiveTvChannelCenterAction.OpenFullscreen
    } else {
        LiveTvChannelCenterAction.SelectPreview(pressedChannelId)
    }

/**
 * Builds the menu model for one channel. The favourite entry's label switches between add and
 * remove according to isFavorite. The remove-from-recent entry is offered only for channels
 * flagged as recently watched.
 */
fun liveChannelContextActions(channel: LiveChannelRow): LiveChannelContextActions =
    LiveChannelContextActions(
        favoriteLabelRes = if (channel.isFavorite) R.string.cin_details_remove_favorite else R.string.cin_details_add_favorite,
        showRemoveRecentlyWatched = channel.isRecentlyWatched,
    )

/**
 * Maps a D-pad move from one node of the header, search or list area to the node that should take
 * focus. It returns null for any node and direction pair not listed. The two optional parameters
 * change only three cases: refreshGuideEnabled affects Guide then Right and CategorySearch then
 * Up, and lastSearch affects Categories then Up.
 */
fun liveTvFocusDestination(
    from: LiveTvFocusNode,
    direction: LiveTvFocusDirection,
    lastSearch: LiveTvSearchTarget? = null,
    refreshGuideEnabled: Boolean = true,
): LiveTvFocusNode? =
    when (from to direction) {
        // Matching on the pair means each branch names one exact node and direction. For example,
        // Back with Right gives Guide, while Back with Left reaches else and gives null.
        LiveTvFocusNode.Back to LiveTvFocusDirection.Right -> LiveTvFocusNode.Guide
        LiveTvFocusNode.Back to LiveTvFocusDirection.Down -> LiveTvFocusNode.ChannelSearch
        LiveTvFocusNode.Guide to LiveTvFocusDirection.Left -> LiveTvFocusNode.Back
        // With refresh disabled there is no target to the right of Guide, so the move yields null
        // instead of jumping to another control.
        LiveTvFocusNode.Guide to LiveTvFocusDirection.Right -> if (refreshGuideEnabled) LiveTvFocusNode.RefreshGuide else null
        LiveTvFocusNode.Guide to LiveTvFocusDirection.Down -> LiveTvFocusNode.ChannelSearch
        LiveTvFocusNode.RefreshGuide to LiveTvFocusDirection.Left -> LiveTvFocusNode.Guide
        LiveTvFocusNode.RefreshGuide to LiveTvFocusDirection.Down -> LiveTvFocusNode.CategorySearch
        LiveTvFocusNode.ChannelSearch to LiveTvFocusDirection.Up -> LiveTvFocusNode.Back
        LiveTvFocusNode.ChannelSearch to LiveTvFocusDirection.Right -> LiveTvFocusNode.CategorySearch
        LiveTvFocusNode.ChannelSearch to LiveTvFocusDirection.Down -> LiveTvFocusNode.Categories
        // The category search sits under the refresh button. When refresh is disabled, Up lands on
        // Guide instead, so the result is never the refresh node.
        LiveTvFocusNode.CategorySearch to LiveTvFocusDirection.Up -> if (refreshGuideEnabled) LiveTvFocusNode.RefreshGuide else LiveTvFocusNode.Guide
        LiveTvFocusNode.CategorySearch to LiveTvFocusDirection.Left -> LiveTvFocusNode.ChannelSearch
        LiveTvFocusNode.CategorySearch to LiveTvFocusDirection.Down -> LiveTvFocusNode.Categories
        // Going up from the categories returns to the search field used last.
        LiveTvFocusNode.Categories to LiveTvFocusDirection.Up -> when (lastSearch) {
            LiveTvSearchTarget.Categories -> LiveTvFocusNode.CategorySearch
            // A null lastSearch is treated like the channel search, which is also what
            // searchFocusRequester returns for null.
            LiveTvSearchTarget.Channels, null -> LiveTvFocusNode.ChannelSearch
        }
        LiveTvFocusNode.Categories to LiveTvFocusDirection.Down -> LiveTvFocusNode.Channels
        // From the channel list only Up is mapped. Left, right and down fall to else and return
        // null.
        LiveTvFocusNode.Channels to LiveTvFocusDirection.Up -> LiveTvFocusNode.Categories
        else -> null
    }

// Picks the first of the given ids that is present in the list, else the first channel.
fun liveTvPreferredChannelId(
    returnFocusChannelId: LiveChannelId?,
    rememberedChannelId: LiveChannelId?,
    channels: List<LiveChannelRow>,
): LiveChannelId? = sequenceOf(returnFocusChannelId, rememberedChannelId)
    .filterNotNull()
    .firstOrNull { candidate -> channels.any { channel -> channel.id == candidate } }
    ?: channels.firstOrNull()?.id

// Logo diagnostics are accepted but not reported anywhere.
private fun debugLiveLogo(logo: LiveLogoDiagnostics) = Unit

/**
 * Entry composable that routes each LiveCatalogScreen state to its own panel. Only the Loaded
 * state reaches the interactive browser, so the snapshot, preview, player and selection parameters
 * take effect only there.
 */
@Composable
fun ForgeLiveTvScreen(
    screen: LiveCatalogScreen,
    snapshot: LiveTvCatalogSnapshot?,
    consumeRestore: () -> Unit,
    returnFocusChannelId: LiveChannelId?,
    epg: LiveEpgSnapshot?,
    previewScreen: PlaybackScreen?,
    selectedPreviewChannelId: LiveChannelId?,
    previewSource: PlaybackSource?,
    playerController: AndroidPlayerController,
    onPlayerState: (Long, PlayerSignal) -> Unit,
    onPlayerTracks: (Long, PlaybackTracks) -> Unit,
    refreshGuide: () -> Unit,
    openGuide: (LiveCatalogScreen.Loaded) -> Unit,
    selectCategory: (LiveCategoryId) -> Unit,
    rememberFocusedChannel: (LiveChannelId) -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    selectPreview: (LiveChannelRow, LiveTvCatalogSnapshot) -> Unit,
    openFullscreen: (LiveTvCatalogSnapshot) -> Unit,
    toggleFavorite: (LiveChannelRow) -> Unit,
    removeRecentlyWatched: (LiveChannelRow) -> Unit,
) {
    when (screen) {
        // Idle draws nothing, not even a back button.
        LiveCatalogScreen.Idle -> Unit
        is LiveCatalogScreen.Loading -> ForgeTvCinematicTheme(LocalForgeReduceMotion.current) {
            // Loading shows the on-air skeleton inside ForgeDelayedReveal, with back wired to the
            // same callback as the loaded screen.
            ForgeDelayedReveal {
                ForgeSkeleton(ForgeSkeletonSurface.LiveOnAir, onBack = back)
            }
        }

        is LiveCatalogScreen.Failure -> ForgeTvCinematicTheme(LocalForgeReduceMotion.current) {
            // Failure shows a recoverable provider error with the error's own message resource.
            // Retry and back go straight to the caller's callbacks.
            ForgeLoadStatePanel(
                state = ForgeLoadState.Error(ForgeRecoverableErrorKind.Provider),
                modifier = Modifier.background(ForgeCinematicColors.bg0),
                onRetry = retry,
                onBack = back,
                title = stringResource(R.string.cs_live_load_failed),
                message = stringResource(screen.error.messageRes()),
            )
        }

        is LiveCatalogScreen.Empty -> ForgeTvCinematicTheme(LocalForgeReduceMotion.current) {
            // Empty reuses the same panel with retryOnEmpty set, so retry is passed for the empty
            // case as well as for errors.
            ForgeLoadStatePanel(
                state = ForgeLoadState.Empty,
                modifier = Modifier.background(ForgeCinematicColors.bg0),
                onRetry = retry,
                onBack = back,
                title = stringResource(R.string.cs_live_empty_title),
                message = stringResource(R.string.cs_live_empty_desc),
                retryOnEmpty = true,
            )
        }

        is LiveCatalogScreen.Loaded -> {
            // The guide callback is bound to this Loaded screen and remembered by screen and
            // callback. The browser therefore gets a no-argument lambda that is rebuilt only when
            // either of them changes.
            ForgeLiveTvBrowser(
                loaded = screen,
                snapshot = snapshot,
                consumeRestore = consumeRestore,
                returnFocusChannelId = returnFocusChannelId,
                epg = epg,
                previewScreen = previewScreen,
                selectedPreviewChannelId = selectedPreviewChannelId,
                previewSource = previewSource,
                playerController = playerController,
                onPlayerState = onPlayerState,
                onPlayerTracks = onPlayerTracks,
                refreshGuide = refreshGuide,
                openGuide = remember(screen, openGuide) { { openGuide(screen) } },
                selectCategory = selectCategory,
                rememberFocusedChannel = rememberFocusedChannel,
                back = back,
                selectPreview = selectPreview,
                openFullscreen = openFullscreen,
                toggleFavorite = toggleFavorite,
                removeRecentlyWatched = removeRecentlyWatched,
            )
        }
    }
}

/**
 * Holds all browsing state for one loaded catalog. Most values are remembered with
 * loaded.sessionId as the key, so a new session resets queries, focus targets and the context
 * menu, while the same session keeps them across recompositions. Initial values come from the
 * snapshot when one is given.
 */
@Composable
private fun ForgeLiveTvBrowser(
    loaded: LiveCatalogScreen.Loaded,
    snapshot: LiveTvCatalogSnapshot?,
    consumeRestore: () -> Unit,
    returnFocusChannelId: LiveChannelId?,
    epg: LiveEpgSnapshot?,
    previewScreen: PlaybackScreen?,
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
    // Scope used by the local focus helpers to run their scroll-then-focus work from key and click
    // handlers, outside the effects.
    val coroutineScope = rememberCoroutineScope()
    // Both list states start at the snapshot's saved first-visible index and pixel offset, or at
    // the top when there is no snapshot. These initial values are read only when the state is
    // first created. They are the same four numbers that a channel click writes into a new
    // snapshot.
    val categoryState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.categoryIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.categoryOffset ?: 0,
    )
    val channelState = rememberLazyListState(
        initialFirstVisibleItemIndex = snapshot?.channelIndex ?: 0,
        initialFirstVisibleItemScrollOffset = snapshot?.channelOffset ?: 0,
    )
    // There is one requester per header control and search field. categoryFocus and channelFocus
    // are attached only to the single chip or row that is the current target, so requesting them
    // reaches that item.
    val backFocus = remember { FocusRequester() }
    val guideFocus = remember { FocusRequester() }
    val refreshFocus = remember { FocusRequester() }
    val channelSearchFocus = remember { FocusRequester() }
    val categorySearchFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    // Both queries are seeded from the snapshot and fall back to empty text when the session id
    // changes.
    var categoryQuery by remember(loaded.sessionId) { mutableStateOf(snapshot?.categoryQuery ?: "") }
    var channelQuery by remember(loaded.sessionId) { mutableStateOf(snapshot?.channelQuery ?: "") }
    // Records which category the current channel query belongs to, so the category-change effect
    // can give the search helper both the previous and the new category.
    var channelQueryCategoryId by remember(loaded.sessionId) { mutableStateOf(loaded.selectedCategoryId) }
    // The search field used last, set by the search fields' callbacks. It chooses the Up target
    // from the category chips and the field that Back clears first.
    var lastSearchTarget by remember(loaded.sessionId) { mutableStateOf(snapshot?.lastSearch) }
    // The focused ids record the item that actually holds focus, while the focus-target ids record
    // where the focus requesters should be attached. The two differ after filtering, or before the
    // first focus has landed.
    var focusedCategoryId by remember(loaded.sessionId) { mutableStateOf(snapshot?.focusedCategoryId) }
    var focusedChannelId by remember(loaded.sessionId) { mutableStateOf(snapshot?.focusedChannelId) }
    var categoryFocusTargetId by remember(loaded.sessionId) { mutableStateOf(snapshot?.focusedCategoryId) }
    var channelFocusTargetId by remember(loaded.sessionId) { mutableStateOf(snapshot?.focusedChannelId) }
    // One-shot requests that the pending-focus effects below consume. They are set when the
    // initial focus is chosen and cleared only once focus has landed.
    var pendingChannelFocusId by remember(loaded.sessionId) { mutableStateOf<LiveChannelId?>(null) }
    var pendingCategoryFocus by remember(loaded.sessionId) { mutableStateOf(false) }
    // True while a category chip or a channel row holds focus. The filtered-out effects use these
    // flags so they act only while the user is inside that list.
    var categoryResultsFocused by remember(loaded.sessionId) { mutableStateOf(false) }
    var channelResultsFocused by remember(loaded.sessionId) { mutableStateOf(false) }
    // Position of the last focused channel in the filtered list. It is used as the fallback
    // position when that channel disappears from the list.
    var focusedChannelIndex by remember(loaded.sessionId) { mutableStateOf(snapshot?.channelIndex ?: 0) }
    // Non-null while the context menu is open for this channel. contextInputState is passed to the
    // menu as its initial input state.
    var contextChannel by remember(loaded.sessionId) { mutableStateOf<LiveChannelRow?>(null) }
    var contextInputState by remember(loaded.sessionId) { mutableStateOf(TvContextMenuInputState.Armed) }
    // Set when the menu closes. A non-null id triggers the restore effect, which clears it again.
    var restoreAfterContextChannelId by remember(loaded.sessionId) { mutableStateOf<LiveChannelId?>(null) }
    var restoreAfterContextChannelIndex by remember(loaded.sessionId) { mutableStateOf(0) }
    // Filtering reruns only when the source list or its query changes, not on every recomposition.
    val filteredCategories = remember(loaded.categories, categoryQuery) {
        LiveCatalogSearch.categories(loaded.categories, categoryQuery)
    }
    val filteredChannels = remember(loaded.channels, channelQuery) {
        LiveCatalogSearch.channels(loaded.channels, channelQuery)
    }
    // Chooses the category to mark as the focus target. The current target is used if it survived
    // the filter, then the loaded selection if it is visible, then the first filtered category,
    // and null when nothing matches. For example, if the target is filtered out but the selected
    // category is still listed, the selected category is used.
    val visibleSelectedCategory = categoryFocusTargetId
        ?.takeIf { selected -> filteredCategories.any { it.id == selected } }
        ?: loaded.selectedCategoryId.takeIf { selected -> filteredCategories.any { it.id == selected } }
        ?: filteredCategories.firstOrNull()?.id
    // The channel wanted by default is the returned-to channel, then the remembered one, each only
    // if it is still in the filtered list, otherwise the first filtered channel.
    val preferredChannelId = liveTvPreferredChannelId(
        returnFocusChannelId,
        loaded.lastFocusedChannelId,
        filteredChannels,
    )
    // A target that is still visible wins over the preferred channel. This id decides which row
    // carries channelFocus and which channel the info pane describes.
    val activeChannelFocusId = channelFocusTargetId
        ?.takeIf { candidate -> filteredChannels.any { it.id == candidate } }
        ?: preferredChannelId
    // indexOfFirst gives -1 when nothing matches, including an empty list or a null id, and
    // coerceAtLeast clamps that to 0. For example, an empty filtered list gives 0, and the
    // getOrNull below then yields null.
    val safeIndex = filteredCategories.indexOfFirst { it.id == visibleSelectedCategory }.coerceAtLeast(0)
    val safeChannelIndex = filteredChannels.indexOfFirst { it.id == activeChannelFocusId }.coerceAtLeast(0)
    // The info pane shows the focus-target channel. getOrNull gives null when the filtered list is
    // empty, and the pane then shows its prompt instead.
    val preview = filteredChannels.getOrNull(safeChannelIndex)
    // The guide is treated as usable unless it is syncing or not configured. A null epg also
    // counts as usable, because both comparisons with null are unequal.
    val canGuide = epg?.state != LiveEpgState.SYNCING && epg?.state != LiveEpgState.NOT_CONFIGURED

    // Scrolls the channel list to the given channel (or the current focus target) and focuses it.
    fun requestChannelFocus(channelId: LiveChannelId) {
        // If the requested channel is not in the filtered list, this falls back to the active
        // focus id. If neither is found the call does nothing.
        val targetIndex = filteredChannels.indexOfFirst { it.id == channelId }
            .takeIf { it >= 0 }
            ?: filteredChannels.indexOfFirst { it.id == activeChannelFocusId }
        if (targetIndex < 0) return
        // The target id is updated before scrolling, so that after recomposition channelFocus is
        // attached to the row being scrolled into view.
        channelFocusTargetId = filteredChannels[targetIndex].id
        coroutineScope.launch {
            // scrollToItem brings the row into composition. The focus request follows in the same
            // coroutine, so it never runs before the scroll.
            channelState.scrollToItem(targetIndex)
            channelFocus.requestLiveFocus()
        }
    }

    // Scrolls the category row to the visible focus target and focuses it.
    fun requestCategoryFocus() {
        // With no categories there is no chip to carry categoryFocus, so the call returns.
        // Otherwise a missing target falls back to index 0.
        if (filteredCategories.isEmpty()) return
        val targetIndex = filteredCategories.indexOfFirst { it.id == visibleSelectedCategory }.coerceAtLeast(0)
        categoryFocusTargetId = filteredCategories[targetIndex].id
        coroutineScope.launch {
            categoryState.scrollToItem(targetIndex)
            categoryFocus.requestLiveFocus()
        }
    }

    // Closes the context menu and remembers where channel focus has to return.
    fun closeContextMenu() {
        // The id and index are captured before contextChannel is cleared, because the restore
        // effect needs both to decide where focus goes back.
        restoreAfterContextChannelId = contextChannel?.id
        restoreAfterContextChannelIndex = focusedChannelIndex
        contextChannel = null
        // The input state returns to Armed so it does not carry over to the next menu.
        contextInputState = TvContextMenuInputState.Armed
    }

    // Adjusts the channel query when the selected category changes.
    LaunchedEffect(loaded.sessionId, loaded.selectedCategoryId) {
        // Besides category changes, this effect also runs when a session first appears, and then
        // the old and new category are the same. The helper receives the previous category, the
        // new one and the current query.
        channelQuery = LiveCatalogSearch.channelQueryAfterCategoryChange(
            channelQueryCategoryId,
            loaded.selectedCategoryId,
            channelQuery,
        )
        // Records the new category so the next change is compared against it.
        channelQueryCategoryId = loaded.selectedCategoryId
        // Clearing both ids drops focus targets from the old category. activeChannelFocusId then
        // falls back to the preferred channel of the new list.
        channelFocusTargetId = null
        focusedChannelId = null
    }

    // Picks the initial focus: the returned or restored channel, otherwise the selected category.
    LaunchedEffect(loaded.sessionId, returnFocusChannelId) {
        // A returned channel wins over the snapshot's focused channel, each only if it appears in
        // the current filtered list. If neither does, focus goes to the selected category.
        val target = returnFocusChannelId
            ?.takeIf { candidate -> filteredChannels.any { it.id == candidate } }
            ?: snapshot?.focusedChannelId
                ?.takeIf { candidate -> filteredChannels.any { it.id == candidate } }
        if (target != null) {
            channelFocusTargetId = target
            // Setting the pending value hands the work to the pending-focus effect instead of
            // focusing here, because that effect waits until the list has laid out the row.
            pendingChannelFocusId = target
        } else {
            categoryFocusTargetId = loaded.selectedCategoryId
            pendingCategoryFocus = true
        }
    }

    // Performs a pending channel focus. It restarts when the filtered list changes, so a channel
    // that is absent now is tried again after the next filtering instead of being dropped.
    LaunchedEffect(pendingChannelFocusId, filteredChannels) {
        val target = pendingChannelFocusId ?: return@LaunchedEffect
        val targetIndex = filteredChannels.indexOfFirst { it.id == target }
        if (targetIndex < 0) return@LaunchedEffect
        channelFocusTargetId = target
        channelState.scrollToItem(targetIndex)
        // Suspends until the target index is among the laid-out visible items, so focus is
        // requested only once that row is composed.
        snapshotFlow { channelState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex } }
            .first { it }
        channelFocus.requestLiveFocus()
        pendingChannelFocusId = null
        // After focus has landed the request is cleared and consumeRestore is called. If the
        // target never appears, neither of these happens.
        consumeRestore()
    }

    // Works like the channel case, for categories. A target missing from the filtered row leaves
    // the flag set until a later list contains it.
    LaunchedEffect(pendingCategoryFocus, filteredCategories) {
        if (!pendingCategoryFocus) return@LaunchedEffect
        val targetIndex = filteredCategories.indexOfFirst { it.id == visibleSelectedCategory }
        if (targetIndex < 0) return@LaunchedEffect
        categoryFocusTargetId = filteredCategories[targetIndex].id
        categoryState.scrollToItem(targetIndex)
        snapshotFlow { categoryState.layoutInfo.visibleItemsInfo.any { it.index == targetIndex } }
            .first { it }
        categoryFocus.requestLiveFocus()
        pendingCategoryFocus = false
        consumeRestore()
    }

    // Moves focus back into the category row when the focused category is filtered out.
    LaunchedEffect(filteredCategories, categoryResultsFocused, focusedCategoryId) {
        // Acts only while a chip holds focus and that chip is no longer in the filtered row.
        if (!categoryResultsFocused || focusedCategoryId == null) return@LaunchedEffect
        if (filteredCategories.any { it.id == focusedCategoryId }) return@LaunchedEffect
        // The target moves to the first remaining chip, or to null when no chip is left. In that
        // case there is nothing to focus, and the row shows the no-match text.
        categoryFocusTargetId = filteredCategories.firstOrNull()?.id
        if (filteredCategories.isEmpty()) return@LaunchedEffect
        categoryState.scrollToItem(0)
        categoryFocus.requestLiveFocus()
    }

    // Moves focus to a nearby channel when the focused channel leaves the list.
    LaunchedEffect(filteredChannels, channelResultsFocused, focusedChannelId) {
        if (channelResultsFocused && focusedChannelId != null) {
            if (filteredChannels.any { it.id == focusedChannelId }) return@LaunchedEffect
            // Keeps focus near where it was. With index 5 and only 3 channels left, lastIndex 2 is
            // used. With an empty list lastIndex is -1, both lookups give null, and no focus is
            // requested.
            val fallbackIndex = focusedChannelIndex.coerceAtMost(filteredChannels.lastIndex)
            val fallbackChannel = filteredChannels.getOrNull(fallbackIndex) ?: filteredChannels.lastOrNull()
            channelFocusTargetId = fallbackChannel?.id
            if (fallbackChannel != null) {
                requestChannelFocus(fallbackChannel.id)
            }
        }
    }

    // Restores channel focus after the context menu closes. It tries the same channel, then the
    // row at its old index clamped to the list, then the last row.
    LaunchedEffect(restoreAfterContextChannelId, filteredChannels) {
        val targetId = restoreAfterContextChannelId ?: return@LaunchedEffect
        val fallbackIndex = restoreAfterContextChannelIndex.coerceAtMost(filteredChannels.lastIndex)
        val targetChannel = filteredChannels.firstOrNull { it.id == targetId }
            ?: filteredChannels.getOrNull(fallbackIndex)
            ?: filteredChannels.lastOrNull()

        // Clearing the id before focusing means one close leads to one restore, even though the
        // effect restarts whenever the filtered list changes.
        restoreAfterContextChannelId = null
        if (targetChannel != null) {
            requestChannelFocus(targetChannel.id)
        }
    }

    // Back is intercepted only while a query has text. Each press clears one query, and once both
    // are empty the handler is disabled, so Back is no longer taken here.
    val hasLiveTvSearch = categoryQuery.isNotBlank() || channelQuery.isNotBlank()
    BackHandler(enabled = hasLiveTvSearch) {
        // Clears the field used last if it has text, otherwise the channel query, otherwise the
        // category query. For example, with both queries set and lastSearch Categories, the first
        // Back clears the categories and the second clears the channels.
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
                // The Back button's Right and Down links match the Back entries of
                // liveTvFocusDestination.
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
                            // When the guide is unusable, Right is cancelled, so focus stays on
                            // the guide button instead of moving to the refresh button.
                            right = if (!canGuide) FocusRequester.Cancel else refreshFocus
                            down = channelSearchFocus
                        },
                    true,
                    false,
                    true,
                    1f,
                )
                // Pressing this button calls refreshGuide. Its Left and Down links match the
                // RefreshGuide entries of the node map, and canGuide is passed to it as well.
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
                // Channel search field. The three requesters after its own match its Up, Left and
                // Right targets in liveTvFocusDestination. Its callback marks Channels as the last
                // search, and both fields pass the local requestCategoryFocus.
                ForgeTvSearchField(
                    channelQuery,
                    { channelQuery = it },
                    stringResource(R.string.cs_search_channels),
                    "liveChannelSearch",
                    channelSearchFocus,
                    backFocus,
                    FocusRequester.Default,
                    categorySearchFocus,
                    { lastSearchTarget = LiveTvSearchTarget.Channels },
                    ::requestCategoryFocus,
                    Modifier.weight(0.65f),
                )
                // The category field's upward link follows canGuide, the same rule as
                // CategorySearch then Up in the node map.
                ForgeTvSearchField(
                    categoryQuery,
                    { categoryQuery = it },
                    stringResource(R.string.cs_filter_categories),
                    "liveCategorySearch",
                    categorySearchFocus,
                    if (canGuide) refreshFocus else guideFocus,
                    channelSearchFocus,
                    FocusRequester.Default,
                    { lastSearchTarget = LiveTvSearchTarget.Categories },
                    ::requestCategoryFocus,
                    Modifier.weight(0.35f),
                )
            }
            Spacer(Modifier.height(2.dp))
            // With no matching categories the row is replaced by text, so nothing carries
            // categoryFocus and requestCategoryFocus returns early.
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
                    // Chips are keyed by category id, so each item keeps its identity when
                    // filtering changes which chips are present.
                    items(filteredCategories, key = { it.id }) { category ->
                        ForgeTvButton(
                            category.name,
                            { selectCategory(category.id) },
                            Modifier
                                .then(
                                    if (category.id == visibleSelectedCategory) {
                                        Modifier.focusRequester(categoryFocus)
                                    } else {
                                        Modifier
                                    },
                                )
                                .focusProperties { up = searchFocusRequester(categorySearchFocus, channelSearchFocus, lastSearchTarget) }
                                .onFocusChanged { focusState ->
                                    if (focusState.isFocused) {
                                        // A focused chip becomes both the focused and the target
                                        // category, so later returns to the row land on it. Losing
                                        // focus clears the flag only if this chip is the one
                                        // recorded, since another chip may already have set itself
                                        // as focused.
                                        categoryResultsFocused = true
                                        focusedCategoryId = category.id
                                        categoryFocusTargetId = category.id
                                    } else if (focusedCategoryId == category.id) {
                                        categoryResultsFocused = false
                                    }
                                }
                                .onPreviewKeyEvent { event ->
                                    val target = activeChannelFocusId
                                    // Down from any chip jumps to the active channel, scrolling if
                                    // needed, and consumes the event. With no active channel the
                                    // event passes through to normal handling.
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
                        // The header names the selected category from the unfiltered list, so it
                        // keeps its name while the category filter hides it, and falls back to a
                        // generic label. The count shown is of filtered channels.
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
                        // The title depends on whether a channel query is active. The message also
                        // distinguishes the favourites and recently watched categories.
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
                            // Rows are keyed by channel id. index is the position in the filtered
                            // list, and that is what focusedChannelIndex stores.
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
                                            // The click snapshot records both queries, the focused
                                            // category, this channel as focused, both scroll
                                            // positions and the last search. Clicking the channel
                                            // already previewed opens fullscreen, as
                                            // liveTvChannelCenterAction decides; any other channel
                                            // becomes the preview.
                                            openFullscreen(catalogSnapshot)
                                        } else {
                                            selectPreview(channel, catalogSnapshot)
                                        }
                                    },
                                    onLongClick = {
                                        focusedChannelIndex = index
                                        contextInputState = TvContextMenuInputState.AwaitingOriginRelease
                                        contextChannel = channel
                                    },
                                    headlineContent = { Text(channel.name) },
                                    modifier = Modifier
                                        .then(
                                            if (channel.id == activeChannelFocusId) {
                                                Modifier.focusRequester(channelFocus)
                                            } else {
                                                Modifier
                                            },
                                        )
                                        .onFocusChanged { focusState ->
                                            if (focusState.isFocused) {
                                                // Every focus change updates all channel focus
                                                // records and reports the id through
                                                // rememberFocusedChannel.
                                                channelResultsFocused = true
                                                focusedChannelId = channel.id
                                                focusedChannelIndex = index
                                                channelFocusTargetId = channel.id
                                                rememberFocusedChannel(channel.id)
                                            } else if (focusedChannelId == channel.id) {
                                                // The flag is cleared only when this row is the
                                                // recorded one, so a blur from a row no longer
                                                // recorded does not reset it.
                                                channelResultsFocused = false
                                            }
                                        }
                                        .onPreviewKeyEvent { event ->
                                            // Up from the first channel returns to the category row.
                                            if (index == 0 &&
                                                event.type == KeyEventType.KeyDown &&
                                                event.key == Key.DirectionUp
                                            ) {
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

                // The info pane gets the focus-target channel, which may differ from the previewed
                // one, and a guide status label only when an EPG snapshot exists.
                ForgeLiveTvInfoPane(
                    preview,
                    epg?.state?.let { liveTvLabel(it) },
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
        // The menu is drawn inside the outer Box on top of the browser. Each action runs its
        // callback and then closes the menu, which starts the focus restore.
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

/**
 * Thin accessors that read or write a MutableState value with no checks. Their names only label
 * which piece of state a caller means.
 */
private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readThirdFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun writeThirdFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readRowIndex(state: MutableState<Int>): Int = state.value
internal fun writeRowIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readActiveChannelId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value
private fun writeActiveChannelId(state: MutableState<LiveChannelId?>, value: LiveChannelId?) {
    state.value = value
}
private fun readPendingIndex(state: MutableState<Int>): Int = state.value
private fun writePendingIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readContextRow(state: MutableState<LiveChannelRow?>): LiveChannelRow? = state.value
private fun readContextMenuState(
    state: MutableState<TvContextMenuInputState>,
): TvContextMenuInputState = state.value

private fun readQueryText(state: MutableState<String>): String = state.value
private fun readFilterText(state: MutableState<String>): String = state.value
private fun readCategoryId(state: MutableState<LiveCategoryId>): LiveCategoryId = state.value
private fun writeCategoryId(state: MutableState<LiveCategoryId>, value: LiveCategoryId) {
    state.value = value
}
internal fun readSearchTarget(state: MutableState<LiveTvSearchTarget>): LiveTvSearchTarget = state.value
private fun readSelectedCategoryId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value
internal fun writeSelectedCategoryId(state: MutableState<LiveCategoryId?>, value: LiveCategoryId?) {
    state.value = value
}
private fun readSelectedChannelId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value
internal fun writeSelectedChannelId(state: MutableState<LiveChannelId?>, value: LiveChannelId?) {
    state.value = value
}
private fun readFocusedCategoryId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value
internal fun writeFocusedCategoryId(state: MutableState<LiveCategoryId?>, value: LiveCategoryId?) {
    state.value = value
}
private fun readFocusedChannelId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value
internal fun writeFocusedChannelId(state: MutableState<LiveChannelId?>, value: LiveChannelId?) {
    state.value = value
}
private fun readHighlightedChannelId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value
private fun writeHighlightedChannelId(state: MutableState<LiveChannelId?>, value: LiveChannelId?) {
    state.value = value
}

/**
 * Focuses the category with targetId. A missing id returns without any change; otherwise the id is
 * written to the given state before the coroutine runs. A chip that is already on screen is not
 * scrolled, so the row keeps its current position.
 */
internal fun requestCategoryFocus(
    categories: List<LiveCategoryRow>,
    coroutineScope: CoroutineScope,
    targetId: LiveCategoryId?,
    focusedCategoryIdState: MutableState<LiveCategoryId?>,
    categoryListState: LazyListState,
    categoryFocusRequester: FocusRequester,
) {
    val index = categories.indexOfFirst { it.id == targetId }
    if (index < 0) return
    writeFocusedCategoryId(focusedCategoryIdState, categories[index].id)
    coroutineScope.launch {
        // Scroll only when the target row is not on screen yet.
        if (categoryListState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            categoryListState.scrollToItem(index)
        }
        categoryFocusRequester.requestLiveFocus()
    }
}

/**
 * The channel version of the category helper. targetChannelId defaults to initialChannelId, so
 * callers pass one id or override the target.
 */
private fun requestChannelFocus(
    initialChannelId: LiveChannelId?,
    channels: List<LiveChannelRow>,
    coroutineScope: CoroutineScope,
    focusedChannelIdState: MutableState<LiveChannelId?>,
    channelListState: LazyListState,
    channelFocusRequester: FocusRequester,
    targetChannelId: LiveChannelId? = initialChannelId,
) {
    val index = channels.indexOfFirst { it.id == targetChannelId }
    if (index < 0) return
    writeFocusedChannelId(focusedChannelIdState, channels[index].id)
    coroutineScope.launch {
        // Scroll only when the target row is not on screen yet.
        if (channelListState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            channelListState.scrollToItem(index)
        }
        channelFocusRequester.requestLiveFocus()
    }
}

/**
 * Returns the requester of the search field used last, treating null as the channel search. The
 * category chips use it as their Up link.
 */
internal fun searchFocusRequester(
    categorySearchFocusRequester: FocusRequester,
    channelSearchFocusRequester: FocusRequester,
    target: LiveTvSearchTarget?,
): FocusRequester {
    return when (target) {
        null -> channelSearchFocusRequester
        LiveTvSearchTarget.Categories -> categorySearchFocusRequester
        LiveTvSearchTarget.Channels -> channelSearchFocusRequester
    }
}

/**
 * Builds a snapshot from state holders. The category query comes from queryState and the channel
 * query from filterState, and the focused category from selectedCategoryIdState. The focused
 * channel defaults to the value in focusedChannelIdState.
 */
internal fun catalogSnapshot(
    categoryListState: LazyListState,
    channelListState: LazyListState,
    focusedChannelIdState: MutableState<LiveChannelId?>,
    queryState: MutableState<String>,
    filterState: MutableState<String>,
    searchTargetState: MutableState<LiveTvSearchTarget>,
    selectedCategoryIdState: MutableState<LiveCategoryId?>,
    selectedChannelId: LiveChannelId? = readSelectedChannelId(focusedChannelIdState),
): LiveTvCatalogSnapshot = LiveTvCatalogSnapshot(
    categoryQuery = readQueryText(queryState),
    channelQuery = readFilterText(filterState),
    categoryIndex = categoryListState.firstVisibleItemIndex,
    categoryOffset = categoryListState.firstVisibleItemScrollOffset,
    channelIndex = channelListState.firstVisibleItemIndex,
    channelOffset = channelListState.firstVisibleItemScrollOffset,
    lastSearch = readSearchTarget(searchTargetState),
    focusedCategoryId = readSelectedCategoryId(selectedCategoryIdState),
    focusedChannelId = selectedChannelId,
)

/**
 * State-holder version of closing the menu. It copies the menu channel's id and row index into the
 * restore states before clearing the channel and re-arming the input state. The copy must come
 * first, because clearing the row makes its id unreadable.
 */
private fun closeContextMenu(
    contextRowState: MutableState<LiveChannelRow?>,
    activeChannelId: MutableState<LiveChannelId?>,
    contextRowIndex: MutableState<Int>,
    contextMenuTriggerIndex: MutableState<Int>,
    contextMenuState: MutableState<TvContextMenuInputState>,
) {
    writeActiveChannelId(activeChannelId, readContextRow(contextRowState)?.id)
    writePendingIndex(contextMenuTriggerIndex, readRowIndex(contextRowIndex))
    writeContextRow(contextRowState, null)
    writeContextMenuState(contextMenuState, TvContextMenuInputState.Armed)
}

private fun writeContextRow(state: MutableState<LiveChannelRow?>, value: LiveChannelRow?) {
    state.value = value
}

private fun writeContextMenuState(state: MutableState<TvContextMenuInputState>, value: TvContextMenuInputState) {
    state.value = value
}

// Draws one live channel row with its logo, number, name, programme lines,
// preview label and favourite icon, and handles focus and centre-key presses.
@Composable
private fun ForgeLiveTvChannelRow(
    channel: LiveChannelRow,
    previewing: Boolean,
    onClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    modifier: Modifier = Modifier
) {
    // The same label serves as the row's content description and as the accessibility long-click
    // label.
    val longPressLabel = stringResource(R.string.cs_channel_actions)
    // Focus and press state are keyed on channel.id, so a row reused for another channel starts
    // unfocused and unpressed.
    var focused by remember(channel.id) { mutableStateOf(false) }
    var centerPress by remember(channel.id) { mutableStateOf(TvCenterPressState()) }

    // Tracks the centre key so a long press opens the context menu instead of also clicking.
    fun dispatch(event: TvCenterPressEvent) {
        when (event) {
            TvCenterPressEvent.Down -> {
                // A fresh down always starts a new press and discards any earlier long-press mark.
                centerPress = TvCenterPressState(pressed = true, longPressTriggered = false)
            }
            TvCenterPressEvent.LongDown -> {
                // The long-press action fires at most once per press, because later repeats see
                // longPressTriggered. A LongDown without a prior Down is ignored.
                if (centerPress.pressed && !centerPress.longPressTriggered) {
                    centerPress = centerPress.copy(longPressTriggered = true)
                    onLongClick(TvContextMenuInputState.AwaitingOriginRelease)
                }
            }
            TvCenterPressEvent.Up -> {
                val state = centerPress
                centerPress = TvCenterPressState()
                when {
                    // A release after a long press swallows the click, so the menu opens without
                    // also changing the preview. A release with no recorded press does nothing.
                    state.longPressTriggered -> Unit
                    state.pressed -> onClick()
                }
            }
            TvCenterPressEvent.Cancel -> {
                // Any other key action ends the press without clicking.
                centerPress = TvCenterPressState()
            }
        }
    }

    // The diagnostics hook runs once per channel id and diagnostics value, not on every
    // recomposition.
    LaunchedEffect(channel.id, channel.logoDiagnostics) {
        debugLiveLogo(channel.logoDiagnostics)
    }
    val shape = RoundedCornerShape(ForgeTvShapes.small)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 59.dp)
            .onFocusChanged {
                // The press state resets once neither the row nor any child has focus, so a key
                // released after focus has left cannot click it.
                focused = it.isFocused
                if (!it.hasFocus) {
                    centerPress = TvCenterPressState()
                }
            }
            .clip(shape)
            .background(
                if (focused) ForgeTvColors.surfaceElevated else ForgeTvColors.surfaceRaised
            )
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) ForgeTvColors.accent else ForgeTvColors.border,
                shape
            )
            .semantics(mergeDescendants = false) {
                // Accessibility long-click passes Armed, whereas a held centre key passes
                // AwaitingOriginRelease.
                role = Role.Button
                contentDescription = longPressLabel
                onLongClick(label = longPressLabel) {
                    onLongClick(TvContextMenuInputState.Armed)
                    true
                }
            }
            .onPreviewKeyEvent { event ->
                if (!event.nativeKeyEvent.isLiveTvCenterKey()) return@onPreviewKeyEvent false
                // Centre, Enter and numpad Enter are handled here and always consumed, so the
                // clickable modifier never receives them. Other keys fall through.
                val nativeEvent = event.nativeKeyEvent
                when (nativeEvent.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // The first down starts a press. Auto-repeated downs, with repeatCount
                        // above 0, mean the key is held and count as a long press.
                        if (nativeEvent.repeatCount == 0) {
                            dispatch(TvCenterPressEvent.Down)
                        } else {
                            dispatch(TvCenterPressEvent.LongDown)
                        }
                    }
                    KeyEvent.ACTION_UP -> {
                        // On release, a hold at least as long as the system long-press timeout
                        // also counts as a long press, even when no repeat down arrived. For
                        // example, with a 500 ms timeout and a 600 ms hold, LongDown opens the
                        // menu and the following Up swallows the click.
                        if (nativeEvent.eventTime - nativeEvent.downTime >= ViewConfiguration.getLongPressTimeout()) {
                            dispatch(TvCenterPressEvent.LongDown)
                        }
                        dispatch(TvCenterPressEvent.Up)
                    }
                    else -> dispatch(TvCenterPressEvent.Cancel)
                }
                true
            }
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without a channel number the tile falls back to the text TV in a smaller 10 sp font,
        // while numbers use 12 sp.
        ForgeLiveTvChannelIdentityTile(
            logoUrl = channel.logoUrl,
            fallbackText = channel.number?.toString() ?: "TV",
            fallbackFontSize = if (channel.number == null) 10.sp else 12.sp,
            modifier = Modifier.size(38.dp),
            shape = RoundedCornerShape(6.dp)
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                text = channel.name,
                color = ForgeTvColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The now line always shows, with a muted placeholder title when no current programme
            // is known. The next line appears only when a next title exists.
            Text(
                stringResource(
                    R.string.cs_now_line,
                    channel.epg?.now?.title ?: stringResource(R.string.cs_programme_unavailable)
                ),
                color = if (channel.epg?.now != null) ForgeTvColors.textSecondary else ForgeTvColors.textMuted,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            channel.epg?.next?.title?.let {
                Text(stringResource(R.string.cs_next_line, it), color = ForgeTvColors.textMuted, fontSize = 10.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // The previewing badge upper-cases with Locale.ROOT, so the result does not depend on the
        // device language.
        if (previewing) Text(
            stringResource(R.string.cs_previewing).uppercase(Locale.ROOT),
            color = ForgeTvColors.accent,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
        ForgeTvHeartIcon(
            filled = channel.isFavorite,
            tint = if (channel.isFavorite) ForgeTvColors.favorite else ForgeTvColors.textMuted,
            iconSize = 15.dp
        )
    }
}

private fun readChannelRowFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeChannelRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCenterPressState(state: MutableState<TvCenterPressState>): TvCenterPressState = state.value

/**
 * Applies reduceTvCenterPress to the stored state, stores the new state first and then runs the
 * resulting action. LongClick opens the menu awaiting key release, and the released and none
 * actions do nothing.
 */
private fun dispatchCenterPress(
    onClick: () -> Unit,
    onLongPress: (TvContextMenuInputState) -> Unit,
    centerState: MutableState<TvCenterPressState>,
    event: TvCenterPressEvent
) {
    val transition = reduceTvCenterPress(readCenterPressState(centerState), event)
    centerState.value = transition.state
    when (transition.action) {
        TvCenterPressAction.Click  -> onClick()
        TvCenterPressAction.LongClick           -> onLongPress(TvContextMenuInputState.AwaitingOriginRelease)
        TvCenterPressAction.LongClickReleased -> Unit
        TvCenterPressAction.None            -> Unit
    }
}

/**
 * Returns a semantics block that registers a labelled long-click action. The action reports itself
 * handled by returning true.
 */
private fun semanticsLongClick(
    label: String,
    onLongPress: (TvContextMenuInputState) -> Unit
): SemanticsPropertyReceiver.() -> Unit = {
    // An accessibility long-click opens the menu already armed.
    onLongClick(label = label) {
        onLongPress(TvContextMenuInputState.Armed)
        true
    }
}

@Composable
private fun LiveChannelContextMenu(
    channel: LiveChannelRow,
    inputState: TvContextMenuInputState,
    onToggleFavorite: () -> Unit,
    onRemoveRecentlyWatched: () -> Unit,
    onDismiss: () -> Unit
) {
    // The favourite entry is always first, and the remove-recent entry is added only when the
    // actions allow it, so the menu has one or two items.
    val actions = liveChannelContextActions(channel)
    val menuActions = buildList {
        add(
            ForgeTvContextMenuAction(
                label = stringResource(actions.favoriteLabelRes),
                onClick = onToggleFavorite,
                icon = {
                    ForgeTvHeartIcon(
                        filled = channel.isFavorite,
                        tint = if (channel.isFavorite) ForgeTvColors.favorite else ForgeTvColors.textPrimary
                    )
                }
            )
        )
        if (actions.showRemoveRecentlyWatched) {
            add(
                ForgeTvContextMenuAction(
                    label = stringResource(R.string.cs_remove_recent),
                    onClick = onRemoveRecentlyWatched,
                    icon = {
                        ForgeTvCloseIcon(tint = ForgeTvColors.textPrimary)
                    }
                )
            )
        }
    }
    // The channel id is used as the focus key, and inputState is passed through as the menu's
    // initial input state.
    ForgeTvContextMenu(
        title = stringResource(R.string.cs_channel_actions).uppercase(),
        subtitle = channel.name,
        focusKey = channel.id,
        initialInputState = inputState,
        onDismiss = onDismiss,
        actions = menuActions
    )
}

// Info pane beside the live TV list: header, preview, channel identity and now/next programme blocks.
@Composable
private fun ForgeLiveTvInfoPane(
    channel: LiveChannelRow?,
    epgStatus: String?,
    previewScreen: PlaybackScreen?,
    selectedPreviewChannelId: LiveChannelId?,
    previewSource: PlaybackSource?,
    playerController: AndroidPlayerController,
    onPlayerState: (Long, PlayerSignal) -> Unit,
    onPlayerTracks: (Long, PlaybackTracks) -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(ForgeTvShapes.medium)
    Column(
        modifier = modifier
            .clip(shape)
            .background(ForgeTvColors.surface)
            .border(1.dp, ForgeTvColors.border, shape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.cs_channel_info).uppercase(),
                style = ForgeTvTypography.eyebrow
            )
            // The guide status appears only when a label was passed in, which happens only when an
            // EPG snapshot exists.
            if (epgStatus != null) {
                Text(
                    text = epgStatus,
                    style = ForgeTvTypography.metadata
                )
            }
        }

        // The preview is centred, takes 72% of the pane width and keeps a 16:9 ratio.
        ForgeLiveTvPreview(
            screen = previewScreen,
            source = previewSource,
            controller = playerController,
            onPlayerState = onPlayerState,
            onPlayerTracks = onPlayerTracks,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth(0.72f)
                .aspectRatio(16f / 9f)
        )

        // The caption uses the channel name from the playback screen, which can differ from the
        // focused channel described below.
        if (previewScreen != null) {
            Text(
                text = stringResource(R.string.cs_previewing_channel, previewScreen.info.channelName),
                color = ForgeTvColors.accent,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // With no channel, which happens when the filtered list is empty, a prompt fills the
        // remaining height instead of the details.
        if (channel == null) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.cs_focus_channel_info), style = ForgeTvTypography.body)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ForgeLiveTvChannelIdentityTile(
                    logoUrl = channel.logoUrl,
                    fallbackText = channel.number?.toString() ?: "TV",
                    fallbackFontSize = 15.sp,
                    modifier = Modifier.size(46.dp),
                    shape = RoundedCornerShape(ForgeTvShapes.small)
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = channel.name,
                        color = ForgeTvColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    val numberLabel = channel.number?.let { stringResource(R.string.cs_channel_number, it) }
                    val favoriteLabel = stringResource(R.string.cs_favorite)
                    // Joins the number and favourite labels with a middle dot. With neither
                    // present, meta is empty and the line is skipped; a numbered favourite gives a
                    // two-part line.
                    val meta = buildList {
                        if (numberLabel != null) add(numberLabel)
                        if (channel.isFavorite) add(favoriteLabel)
                    }.joinToString(" · ")
                    if (meta.isNotEmpty()) {
                        Text(
                            text = meta,
                            style = ForgeTvTypography.metadata
                        )
                    }
                }
            }

            // Clock formatter used to show each programme as its start and stop times.
            val formatClock = rememberForgeClock()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                LiveProgrammeBlock(
                    eyebrow = stringResource(R.string.home_cinematic_now).uppercase(),
                    title = channel.epg?.now?.title,
                    time = channel.epg?.now?.let {
                        // Times appear only when a programme exists. A null now or next leaves
                        // time null, and the block shows its unavailable title.
                        formatClock(it.startMillis) + "–" + formatClock(it.stopMillis)
                    },
                    accent = true,
                    modifier = Modifier.weight(1f)
                )
                LiveProgrammeBlock(
                    eyebrow = stringResource(R.string.home_cinematic_next).uppercase(),
                    title = channel.epg?.next?.title,
                    time = channel.epg?.next?.let {
                        formatClock(it.startMillis) + "–" + formatClock(it.stopMillis)
                    },
                    accent = false,
                    modifier = Modifier.weight(1f)
                )
            }

            // The hint follows the centre-press rule: the channel already previewed offers
            // fullscreen, and any other channel, or no preview at all, offers preview.
            Text(
                text = if (selectedPreviewChannelId != null && channel.id == selectedPreviewChannelId) {
                    stringResource(R.string.cs_press_center_fullscreen)
                } else {
                    stringResource(R.string.cs_press_center_preview)
                },
                color = ForgeTvColors.textMuted,
                fontSize = 11.sp
            )
        }
    }
}

// Channel logo tile: a bordered box with a fallback label and an optional logo.
@Composable
fun ForgeLiveTvChannelIdentityTile(
    logoUrl: String?,
    fallbackText: String,
    fallbackFontSize: TextUnit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(6.dp)
) {
    // hasLogo resets when the URL changes and becomes true only on a successful image load. Until
    // then, or after a failed load, the fallback text shows behind the image area.
    var hasLogo by remember(logoUrl) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(shape)
            .background(ForgeTvColors.background, shape)
            .border(1.dp, ForgeTvColors.borderStrong, shape),
        contentAlignment = Alignment.Center
    ) {
        if (!hasLogo) {
            Text(
                text = fallbackText,
                color = ForgeTvColors.accent,
                fontSize = fallbackFontSize,
                fontWeight = FontWeight.Bold
            )
        }
        if (logoUrl != null) {
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(3.dp),
                onState = { state ->
                    hasLogo = state is AsyncImagePainter.State.Success
                },
                contentScale = ContentScale.Fit
            )
        }
    }
}

// Shows the player in a bordered box, prepares and attaches the controller,
// and overlays a status line for the current playback screen.
@Composable
fun ForgeLiveTvPreview(
    screen: PlaybackScreen?,
    source: PlaybackSource?,
    controller: AndroidPlayerController,
    onPlayerState: (Long, PlayerSignal) -> Unit,
    onPlayerTracks: (Long, PlaybackTracks) -> Unit,
    modifier: Modifier = Modifier
) {
    // rememberUpdatedState lets the callbacks given to the controller always call the latest
    // lambdas, without restarting the prepare effect when the caller passes new ones.
    val latestState by rememberUpdatedState(onPlayerState)
    val latestTracks by rememberUpdatedState(onPlayerTracks)
    // Only a Preparing screen carries an attempt. prepare runs once per attempt and source pair,
    // and not while either of them is null.
    val preparingAttempt = (screen as? PlaybackScreen.Preparing)?.attempt
    LaunchedEffect(preparingAttempt, source) {
        if (preparingAttempt != null && source != null) {
            controller.prepare(
                source,
                preparingAttempt,
                { id, item -> latestState(id, item) },
                { id, item -> latestTracks(id, item) },
            )
        }
    }
    val shape = RoundedCornerShape(ForgeTvShapes.small)
    Box(
        modifier
            .clip(shape)
            .background(Color.Black)
            .border(1.dp, ForgeTvColors.borderStrong, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (screen != null) {
            // The PlayerView exists only while a playback screen is present. Its built-in controls
            // and all focusability are turned off, so remote keys stay with the Compose list.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        useController = false
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        isFocusable = false
                        isFocusableInTouchMode = false
                        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                        // The controller is attached when the view is created and again on every
                        // update, and detached when the view is released.
                        controller.attach(this)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = { controller.detach(it) },
                update = { view -> controller.attach(view) },
            )
        }
        // Picks a status resource for each screen state. With no screen the text asks to select a
        // channel, resolving and preparing share the loading text, and failures and playing have
        // none here.
        val statusRes = when (screen) {
            null -> R.string.cs_preview_select
            is PlaybackScreen.Resolving, is PlaybackScreen.Preparing -> R.string.cs_preview_loading
            is PlaybackScreen.Buffering -> R.string.cs_preview_buffering
            is PlaybackScreen.Paused -> R.string.cs_preview_paused
            is PlaybackScreen.Failure -> null
            is PlaybackScreen.Playing -> null
        }
        // Failure text comes from the screen's own message. Every other state, including null,
        // resolves the resource chosen above, which leaves Playing with no overlay.
        val status = when (screen) {
            is PlaybackScreen.Failure -> screen.message.localizedSharedMessage()
            null -> statusRes?.let { stringResource(it) }
            else -> statusRes?.let { stringResource(it) }
        }
        if (status != null) {
            Text(
                text = status,
                modifier = Modifier
                    .background(ForgeTvColors.background.copy(alpha = 0.78f), shape)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                color = ForgeTvColors.textSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

/**
 * A programme card. accent tints the background and the eyebrow, a null title shows the
 * unavailable text, and a null time hides the time line.
 */
@Composable
private fun LiveProgrammeBlock(
    eyebrow: String,
    title: String?,
    time: String?,
    accent: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ForgeTvShapes.small))
            .background(
                if (accent) ForgeTvColors.accentSoft.copy(alpha = 0.55f) else ForgeTvColors.surfaceRaised,
            )
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = eyebrow,
            color = if (accent) ForgeTvColors.accent else ForgeTvColors.textMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
        )
        Text(
            text = title ?: stringResource(R.string.cs_programme_info_unavailable),
            color = ForgeTvColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        if (time != null) {
            Text(text = time, style = ForgeTvTypography.metadata)
        }
    }
}

/**
 * Order matters: an active query wins even inside favourites or recently watched. For example, a
 * query typed while favourites is selected gives the search message.
 */
@Composable
private fun liveTvEmptyMessage(loaded: LiveCatalogScreen.Loaded, query: String): String {
    return stringResource(
        when {
            query.isNotBlank() -> R.string.cs_live_empty_search
            loaded.selectedCategoryId == favoritesCategory -> R.string.cs_live_empty_favorites
            loaded.selectedCategoryId == recentlyWatchedCategory -> R.string.cs_live_empty_recent
            else -> R.string.cs_live_empty_category
        },
    )
}

/**
 * Maps each EPG state to a status label, and cache loading and no cache share the loading text.
 * The when has no else branch, so every state has to be listed.
 */
@Composable
private fun liveTvLabel(state: LiveEpgState): String = stringResource(
    when (state) {
        LiveEpgState.LOADING_CACHE,
        LiveEpgState.NO_CACHE,
        -> R.string.cs_guide_loading
        LiveEpgState.SYNCING -> R.string.cs_guide_updating
        LiveEpgState.FRESH -> R.string.cs_guide_updated
        LiveEpgState.STALE -> R.string.cs_guide_previous
        LiveEpgState.NOT_CONFIGURED -> R.string.cs_guide_not_configured
        LiveEpgState.FAILURE_WITHOUT_CACHE -> R.string.cs_guide_unavailable
    },
)

/**
 * True only for the first down of the given key, so auto-repeated downs from a held key do not
 * match.
 */
internal fun KeyEvent.isInitialLiveDpad(keyCode: Int) =
    action == KeyEvent.ACTION_DOWN && this.keyCode == keyCode && repeatCount == 0

/**
 * Treats D-pad centre, Enter and numpad Enter as the same select key.
 */
private fun KeyEvent.isLiveTvCenterKey(): Boolean = when (keyCode) {
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER,
    -> true
    else -> false
}

// Waits one frame so the target is laid out before focus is requested.
private suspend fun FocusRequester.requestLiveFocus() {
    withFrameNanos { }
    requestFocus()
}
