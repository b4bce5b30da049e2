package com.melsazo.app

import android.text.format.DateFormat
import android.view.KeyEvent as AndroidKeyEvent
import android.view.ViewConfiguration
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.size.Size
import com.melsazo.app.i18n.rememberForgeClock
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveCatalogSearch
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every change of the selected channel's logo URL restarts the effect that uses this delay, so
 * while the user scrolls faster than one change per 200 ms the previous ambient URL stays in
 * place.
 */
private const val AmbientDebounceMs = 200L
/**
 * How long a cache miss keeps the previous ambient colours on screen before they fall back to
 * neutral; an ambient result that arrives sooner restarts the lookup first.
 */
private const val AmbientHoldMs = 1500L
private const val AmbientSample = 32

/**
 * PadStart and PadEnd are applied as the outer Row padding and are also subtracted from maxWidth
 * before the column widths are computed, so both places must change together.
 */
private val PadStart = 14.dp
private val PadEnd = 22.dp
private val PadTop = 16.dp
/**
 * Shared by the index title, the channel search row and the stage header, which keeps the tops of
 * the three columns on one line.
 */
private val HeaderHeight = 34.dp
/**
 * The channel column uses this gap under its header, and the stage uses it plus 2 dp.
 */
private val HeaderGap = 8.dp
private val ControlHeight = 34.dp
/**
 * Fixed row height for category entries; the selected-indicator bar (15 dp) and the label sit
 * centred inside it.
 */
private val CategoryRowHeight = 27.dp
// Category label starts after the indicator slot plus a fixed gap.
private val CategoryIndicatorSlot = 9.dp
private val CategoryTextStart = CategoryIndicatorSlot + 10.dp
/**
 * Fixed height of every channel row; ChannelRowGap is added between rows by the LazyColumn
 * arrangement.
 */
private val ChannelRowHeight = 36.dp
private val ChannelRowGap = 2.dp
private val RowLogoW = 44.dp
private val RowLogoH = 28.dp
private val StageLogoW = 64.dp
private val StageLogoH = 40.dp
/**
 * Height of the stage action buttons; an icon-only button also uses it as its width, so it comes
 * out square.
 */
private val ActionHeight = 36.dp
/**
 * Fade heights for the top and bottom list edges; liveEdgeFade turns them into fractions of the
 * list height and caps each fraction at 0.4.
 */
private val ListFadeTop = 14.dp
private val ListFadeBottom = 26.dp
/**
 * Turned into pixels by LiveListScrollSpec and given to LiveBringIntoView, which handles
 * focus-driven scrolling inside both lists.
 */
private val ListEdgeMargin = 44.dp

private val LiveOnFocus = Color(0xFFC62F3A)
private val TextSecondaryOnFocus = Color(0xFF3A4654)
private val AccentOnFocus = Color(0xFF0B7A8E)
private val GoldOnFocus = Color(0xFF8C6418)

// Flat neutral ambient used when no image colours are available.
private val LiveNeutralAmbient = ForgeAmbientColors(
    Color(0xFF252832),
    Color(0xFF181B23)
)

/**
 * Shared by every screen instance because they are top-level. liveAmbientInfo and PanelLogo read
 * the panel cache, and LiveAmbientProbe writes a Square entry into the probe cache when its image
 * fails to load.
 */
internal val LivePanelAmbientCache = ForgeAmbientCache(64)
internal val LiveProbeAmbientCache = ForgeAmbientCache(64)

// Prefers the panel cache, falling back to the probe cache.
private fun liveAmbientInfo(url: String): ForgeImageInfo? =
    LivePanelAmbientCache.get(url) ?: LiveProbeAmbientCache.get(url)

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
    // Used by the local focus helpers and passed down as scope, so scroll-then-focus work can run
    // outside a LaunchedEffect, for example from key callbacks.
    val coroutineScope = rememberCoroutineScope()
    // Index and offset come from the saved snapshot that catalogSnapshot records when a channel is
    // activated. They apply only when this LazyListState is first created.
    val categoryList = rememberLazyListState(
        initialFirstVisibleItemIndex = restore?.categoryIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.categoryOffset ?: 0,
    )
    // Same as the category list: the saved first visible channel index and offset are replayed
    // only when the state is first created.
    val channelList = rememberLazyListState(
        initialFirstVisibleItemIndex = restore?.channelIndex ?: 0,
        initialFirstVisibleItemScrollOffset = restore?.channelOffset ?: 0,
    )
    // Some requesters are passed down under other names: previewButtonFocus becomes watchFocus,
    // previewFocus becomes favoriteFocus, categoryListFocus becomes guideFocus and
    // channelListFocus becomes refreshFocus on the stage buttons.
    val categorySearchFocus = remember { FocusRequester() }
    val channelSearchFocus = remember { FocusRequester() }
    val categoryFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    val categoryListFocus = remember { FocusRequester() }
    val channelListFocus = remember { FocusRequester() }
    val previewButtonFocus = remember { FocusRequester() }
    val previewFocus = remember { FocusRequester() }

    // The State holder is remembered, not only its value, so it can be handed to children that
    // write to it. Keying on sessionId resets the query to the saved value when a new session
    // starts.
    val categoryQueryState = remember(screen.sessionId) { mutableStateOf(restore?.categoryQuery.orEmpty()) }
    var categoryQuery by categoryQueryState
    val channelQueryState = remember(screen.sessionId) { mutableStateOf(restore?.channelQuery.orEmpty()) }
    var channelQuery by channelQueryState
    // Records which category the current channel query was typed under, so the effect keyed on
    // selectedCategoryId can adjust the query when the category changes.
    var channelQueryCategoryId by remember(screen.sessionId) {
        mutableStateOf(screen.selectedCategoryId)
    }
    // Set to Categories or Channels when the matching search field gains focus; BackHandler reads
    // it to decide which query to clear first.
    val lastSearchState = remember(screen.sessionId) { mutableStateOf(restore?.lastSearch) }
    var lastSearch by lastSearchState
    // focusedCategoryId follows the category row that really holds focus. requestedCategoryId is
    // the target for the next focus request and feeds visibleCategoryFocusId. Both start from the
    // saved focused category.
    val focusedCategoryIdState = remember(screen.sessionId) {
        mutableStateOf(restore?.focusedCategoryId)
    }
    var focusedCategoryId by focusedCategoryIdState
    val focusedChannelIdState = remember(screen.sessionId) {
        mutableStateOf(restore?.focusedChannelId)
    }
    var focusedChannelId by focusedChannelIdState
    // Written by restore effects, by onCategoryRow when a row gains focus, and by the local
    // requestCategoryFocus before it scrolls.
    val requestedCategoryIdState = remember(screen.sessionId) {
        mutableStateOf(restore?.focusedCategoryId)
    }
    var requestedCategoryId by requestedCategoryIdState
    val requestedChannelIdState = remember(screen.sessionId) {
        mutableStateOf(restore?.focusedChannelId)
    }
    var requestedChannelId by requestedChannelIdState
    // Non-null while a saved or returning channel still waits to be scrolled to and focused; it is
    // cleared only once focus has been requested.
    var pendingChannelRestoreId by remember(screen.sessionId) { mutableStateOf<LiveChannelId?>(null) }
    // A one-shot flag handled by the effect keyed on it; it stays true until the target category
    // is found in the visible list and focused.
    var autoFocusCategoryList by remember(screen.sessionId) { mutableStateOf(false) }
    // True while a category row holds focus, as reported by onCategoryRow. The effect watching
    // filtered categories uses it so it only moves focus the user actually had.
    val categoryResultsFocusedState = remember(screen.sessionId) { mutableStateOf(false) }
    var categoryResultsFocused by categoryResultsFocusedState
    val channelResultsFocusedState = remember(screen.sessionId) { mutableStateOf(false) }
    var channelResultsFocused by channelResultsFocusedState
    // Starts from the saved first visible channel index, not the focused row. It is the position
    // used as a fallback when the focused channel is filtered out or removed.
    val focusedChannelIndexState = remember(screen.sessionId) {
        mutableStateOf(restore?.channelIndex ?: 0)
    }
    var focusedChannelIndex by focusedChannelIndexState
    // A non-null value means the context menu is open; LiveChannelMenu is drawn for it after the
    // main Box, so it sits on top of the screen.
    val contextChannelState = remember(screen.sessionId) { mutableStateOf<LiveChannelRow?>(null) }
    var contextChannel by contextChannelState
    // Tells the menu whether it must first see the release of the key that opened it
    // (AwaitingOriginRelease) or can take input right away (Armed).
    val contextInputStateState = remember(screen.sessionId) {
        mutableStateOf(TvContextMenuInputState.Armed)
    }
    var contextInputState by contextInputStateState
    // Filled by closeContextMenu and handled by the effect keyed on contextReturnChannelId, which
    // puts focus back after the menu closes.
    var contextReturnChannelId by remember(screen.sessionId) { mutableStateOf<LiveChannelId?>(null) }
    var contextReturnChannelIndex by remember(screen.sessionId) { mutableStateOf(0) }
    // Not keyed to sessionId, so the clock keeps ticking across sessions; stage headers, rows and
    // the menu recompute their per-minute models from it.
    val clockMillisState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var clockMillis by clockMillisState

    // Refreshes the clock at each minute boundary.
    LaunchedEffect(Unit) {
        // The loop only ends when the effect leaves composition, because the cancellable delay is
        // then cancelled.
        while (true) {
            // The time is read again after each wait instead of adding a fixed 60 000 ms, so
            // lateness in one delay does not build up over later minutes.
            delay(millisUntilNextMinute(System.currentTimeMillis()))
            clockMillis = System.currentTimeMillis()
        }
    }

    // Filtering is done by LiveCatalogSearch and runs again only when the source list or the query
    // changes.
    val visibleCategories = remember(screen.categories, categoryQuery) {
        LiveCatalogSearch.categories(screen.categories, categoryQuery)
    }
    val visibleChannels = remember(screen.channels, channelQuery) {
        LiveCatalogSearch.channels(screen.channels, channelQuery)
    }
    // Falls back in order: the requested category if the filter still shows it, then the screen's
    // selected category if shown, then the first visible category, then null for an empty list.
    // Example: the query hides both the requested and the selected ids, so the first match is
    // used.
    val visibleCategoryFocusId = requestedCategoryId?.takeIf { id ->
        visibleCategories.any { it.id == id }
    } ?: screen.selectedCategoryId.takeIf { id ->
        visibleCategories.any { it.id == id }
    } ?: visibleCategories.firstOrNull()?.id
    // The result can be null; the next line uses it only when the requested channel is missing
    // from the filtered list.
    val preferredChannelId = liveTvPreferredChannelId(
        returnFocusChannelId,
        screen.lastFocusedChannelId,
        visibleChannels,
    )
    // A requested channel that the filter still shows wins; otherwise the preferred channel is
    // used. This id drives which channel the stage shows.
    val visibleChannelFocusId = requestedChannelId
        ?.takeIf { id -> visibleChannels.any { it.id == id } }
        ?: preferredChannelId
    // indexOfFirst gives -1 when the id is null or filtered out, and coerceAtLeast turns that into
    // 0, so the stage then shows the first visible channel.
    val selectedChannelIndex = visibleChannels.indexOfFirst {
        visibleChannelFocusId != null && it.id == visibleChannelFocusId
    }.coerceAtLeast(0)
    // Null only when no channel is visible, because getOrNull(0) on an empty list returns null.
    val selectedChannel = visibleChannels.getOrNull(selectedChannelIndex)
    // A null snapshot also counts as synced, since a null state differs from both SYNCING and
    // NOT_CONFIGURED; the value only enables the stage refresh button.
    val epgSynced = epg?.state != LiveEpgState.SYNCING && epg?.state != LiveEpgState.NOT_CONFIGURED

    // Must read contextChannel and focusedChannelIndex before clearing the channel, otherwise the
    // return target would be lost. Resetting the input state to Armed means the next menu does not
    // inherit an AwaitingOriginRelease state.
    fun closeContextMenu() {
        contextReturnChannelId = contextChannel?.id
        contextReturnChannelIndex = focusedChannelIndex
        contextChannel = null
        contextInputState = TvContextMenuInputState.Armed
    }

    // Unlike the top-level helper, this one never gives up while categories exist: an unknown
    // focus id falls back to index 0. It returns only when the filtered list is empty.
    fun requestCategoryFocus() {
        val targetIndex = visibleCategories.indexOfFirst { it.id == visibleCategoryFocusId }
            .takeIf { it >= 0 } ?: 0
        // Writing the id before launching lets the next composition already treat this category as
        // the focus target while the scroll is still running.
        val target = visibleCategories.getOrNull(targetIndex) ?: return
        requestedCategoryId = target.id
        coroutineScope.launch {
            // Scrolls only when the row is off-screen; a visible row keeps its position instead of
            // jumping to the top.
            if (categoryList.layoutInfo.visibleItemsInfo.none { it.index == targetIndex }) {
                categoryList.scrollToItem(targetIndex)
            }
            categoryFocus.requestAfterFrame()
        }
    }

    // Ignores channels that the current filter hides, so a stale id never moves focus.
    fun requestChannelFocus(channelId: LiveChannelId) {
        val targetIndex = visibleChannels.indexOfFirst { it.id == channelId }
        if (targetIndex < 0) return
        requestedChannelId = channelId
        coroutineScope.launch {
            // visibleChannelFocusId is the value captured when this function was created. A new
            // target is therefore scrolled to the top even when it is already visible, while
            // re-focusing the current target only scrolls when it is off-screen.
            if (channelId != visibleChannelFocusId ||
                channelList.layoutInfo.visibleItemsInfo.none { it.index == targetIndex }
            ) {
                channelList.scrollToItem(targetIndex)
            }
            channelFocus.requestAfterFrame()
        }
    }

    // The saved-category restore waits for window focus; the effect keyed on this value runs again
    // when focus arrives.
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // Keyed on restoreCategoryId, so each new id gets exactly one restore attempt.
    var restoredSavedFocus by remember(restoreCategoryId) { mutableStateOf(false) }

    // Requests the saved category only once, and only after the window has focus.
    LaunchedEffect(restoreCategoryId, windowFocused) {
        if (restoreCategoryId != null && windowFocused && !restoredSavedFocus) {
            restoredSavedFocus = true
            requestedCategoryId = restoreCategoryId
            // With no categories visible (for example under a filter), focus goes to the category
            // filter field instead, because there is no row to focus.
            autoFocusCategoryList = visibleCategories.isNotEmpty()
            if (!autoFocusCategoryList) {
                categorySearchFocus.requestAfterFrame()
            }
        }
    }

    // When the selected category changes, the channel query is passed through LiveCatalogSearch,
    // and the requested and focused channels are cleared so the preferred channel takes over. This
    // only happens if the previous category still exists.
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
        // Always records the new category, even when the query was left alone, so the next change
        // compares against it.
        channelQueryCategoryId = screen.selectedCategoryId
    }

    // Runs for each new session or return id. It prefers the channel coming back from playback,
    // then the saved focused channel, in each case only if the filter shows it.
    LaunchedEffect(screen.sessionId, returnFocusChannelId) {
        val target = returnFocusChannelId?.takeIf { id ->
            visibleChannels.any { it.id == id }
        } ?: restore?.focusedChannelId?.takeIf { id ->
            visibleChannels.any { it.id == id }
        }
        // Coming after the category-change effect, a first composition sets requestedChannelId
        // here again after that effect may have cleared it.
        if (target != null) {
            requestedChannelId = target
            pendingChannelRestoreId = target
        } else {
            // When there is no channel to return to, focus goes to the screen's selected category
            // in the index instead.
            requestedCategoryId = screen.selectedCategoryId
            autoFocusCategoryList = true
        }
    }

    // Restarts when visibleChannels changes, so a filter update in mid-wait cancels the wait and
    // retries with the new index. If the target is not visible, the pending id stays set for a
    // later run.
    LaunchedEffect(pendingChannelRestoreId, visibleChannels) {
        val targetId = pendingChannelRestoreId ?: return@LaunchedEffect
        val targetIndex = visibleChannels.indexOfFirst { it.id == targetId }
        if (targetIndex < 0) return@LaunchedEffect
        requestedChannelId = targetId
        // scrollToItem only moves the scroll position; the item is laid out on a later frame, so
        // the effect waits for that below before requesting focus.
        channelList.scrollToItem(targetIndex)
        // snapshotFlow emits each time layoutInfo changes, and first { it } suspends until the
        // target index is among the laid-out items.
        snapshotFlow {
            channelList.layoutInfo.visibleItemsInfo.any { it.index == targetIndex }
        }.first { it }
        // The pending id is cleared and the restore consumed only after focus has been requested;
        // a cancellation before this point leaves both for the next run.
        channelFocus.requestAfterFrame()
        pendingChannelRestoreId = null
        actions.consumeRestore()
    }

    // Works like the channel restore but for the category list; it scrolls only when the target is
    // off-screen.
    LaunchedEffect(autoFocusCategoryList, visibleCategories) {
        if (!autoFocusCategoryList) return@LaunchedEffect
        val targetIndex = visibleCategories.indexOfFirst { it.id == visibleCategoryFocusId }
        // The flag stays true when the target is missing, so a later change to visibleCategories
        // runs the effect again.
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

    // Moves focus only if a category row had it and that row has just been filtered out; otherwise
    // focus would be lost with the removed row.
    LaunchedEffect(visibleCategories, categoryResultsFocused, focusedCategoryId) {
        if (categoryResultsFocused && focusedCategoryId != null && visibleCategories.none { it.id == focusedCategoryId }) {
            // An empty result sends focus to the filter field; otherwise the local helper focuses
            // the current focus target or the first category.
            if (visibleCategories.isEmpty()) {
                categorySearchFocus.requestAfterFrame()
            } else {
                requestCategoryFocus()
            }
        }
    }

    // The channel version keeps focus at the same position. Example: the focused index is 7 and
    // the filter leaves 3 channels, so lastIndex is 2 and the channel at index 2 is focused.
    LaunchedEffect(visibleChannels, channelResultsFocused, focusedChannelId) {
        if (channelResultsFocused && focusedChannelId != null && visibleChannels.none { it.id == focusedChannelId }) {
            // With no channels, lastIndex is -1, getOrNull(-1) and lastOrNull both give null, and
            // focus goes to the channel search field.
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

    // After the menu closes, focus goes to the same channel if it is still listed. Otherwise it
    // goes to the same index clamped to the list, so removing row 4 from Recent focuses the new
    // row 4, or to the last channel.
    LaunchedEffect(contextReturnChannelId, visibleChannels) {
        val pendingId = contextReturnChannelId ?: return@LaunchedEffect
        // The index fallback is clamped with coerceAtMost, so a list that shrank below the old
        // position still resolves to its last row.
        val fallback = visibleChannels.firstOrNull { it.id == pendingId }
            ?: visibleChannels.getOrNull(contextReturnChannelIndex.coerceAtMost(visibleChannels.lastIndex))
            ?: visibleChannels.lastOrNull()
        // Cleared before focusing so this effect does not act twice for one close.
        contextReturnChannelId = null
        fallback?.let { channel ->
            requestChannelFocus(channel.id)
        }
    }

    // Enabled only while a query has text, so with both queries empty the back press goes to the
    // outer handler. Each press clears one query: the last-searched field first, then the channel
    // query, then the category query.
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

    // A blank logo URL is treated as no logo, which keeps ambient lookups and the stage logo off
    // for it.
    val rawLogoUrl = selectedChannel?.logoUrl?.takeIf { it.isNotBlank() }
    // Not keyed to sessionId; this holder is also passed down so the stage can check that the
    // ambient URL matches the selected logo.
    val ambientUrlState = remember { mutableStateOf<String?>(null) }
    var ambientUrl by ambientUrlState
    // Switching from one ambient URL to another waits a short moment first.
    LaunchedEffect(rawLogoUrl) {
        // The first URL after null is applied at once; any later change, including a change to no
        // logo, waits for the debounce. A newer change cancels the wait.
        if (ambientUrl != null && ambientUrl != rawLogoUrl) {
            delay(AmbientDebounceMs)
        }
        ambientUrl = rawLogoUrl
    }
    // Image callbacks may fire after later recompositions; reading through rememberUpdatedState
    // compares a result with the URL that is current at that moment.
    val latestAmbientUrl by rememberUpdatedState(ambientUrl)
    // Holds no meaning as a count; increasing it only restarts the colour lookup so it reads the
    // cache again.
    var resolvedAmbientCount by remember { mutableIntStateOf(0) }
    // Results that acceptAmbientResult rejects for the latest URL are ignored and cause no
    // recomposition.
    val handleAmbientLoaded: (String) -> Unit = { loadedUrl ->
        if (acceptAmbientResult(loadedUrl, latestAmbientUrl)) {
            resolvedAmbientCount++
        }
    }
    // Null means no image colours are available; the neutral ambient is then used.
    var cinematicAmbientColors by remember { mutableStateOf<ForgeAmbientColors?>(null) }
    // Runs again on a URL change or an accepted ambient result. With no URL the colours are
    // cleared; a cache hit applies them; a miss keeps the previous colours for up to
    // AmbientHoldMs.
    LaunchedEffect(ambientUrl, resolvedAmbientCount) {
        val url = ambientUrl
        val cached = url?.let { liveAmbientInfo(it) }
        when {
            url == null -> {
                cinematicAmbientColors = null
            }
            // For a URL in either cache, the colours are taken straight from the cached info, even
            // if that value is null.
            cached != null -> {
                cinematicAmbientColors = cached.colors
            }
            else -> {
                // A restart from an accepted result cancels this delay, and the next run takes the
                // cache-hit branch.
                delay(AmbientHoldMs)
                // Falls back to neutral unless a new ambient result restarts this effect first.
                cinematicAmbientColors = null
            }
        }
    }
    // Turning dynamicBackground off shows the neutral ambient even when image colours are known.
    val generalPreferences = LocalForgeGeneralPreferences.current
    val ambientColors = cinematicAmbientColors
        ?.takeIf { generalPreferences.dynamicBackground }
        ?: LiveNeutralAmbient
    // Both ambient colours animate with the same duration, so the glow changes as a whole.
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

    // Computed once per filtered list, so every row shares the same number column width.
    val channelNumberWidth = remember(visibleChannels) { liveNumberWidth(visibleChannels) }

    // BoxWithConstraints gives the body its maxWidth, which ForgeCinematicLiveBoxContent splits
    // between the columns.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(ForgeCinematicColors.bg)
            .liveAmbience(
                animatedAmbientPrimary,
                animatedAmbientSecondary,
            ),
    ) {
        // Several holders are renamed here: visibleCategories goes in as hidden,
        // requestedCategoryIdState as selectedCategory, focusedCategoryIdState as hoveredCategory,
        // categoryResultsFocusedState as categoryHighlight, and requestedChannelIdState as
        // channelFocusTarget.
        ForgeCinematicLiveBoxContent(
            loaded = screen,
            hidden = visibleCategories,
            categoryListState = categoryList,
            categoryQuery = categoryQueryState,
            categoryFocus = categoryFocus,
            selectedCategoryId = visibleCategoryFocusId,
            categorySearchFocus = categorySearchFocus,
            channelSearchFocus = channelSearchFocus,
            searchTarget = lastSearchState,
            selectedCategory = requestedCategoryIdState,
            scope = coroutineScope,
            categoryHighlight = categoryResultsFocusedState,
            hoveredCategory = focusedCategoryIdState,
            filteredChannels = visibleChannels,
            selectedChannelId = visibleChannelFocusId,
            channelFocusTarget = requestedChannelIdState,
            channelListState = channelList,
            actions = actions,
            selectedChannel = selectedChannel,
            selectedEpgSnapshot = epg,
            previewActive = previewActive,
            selectedPreviewChannelId = selectedPreviewChannelId,
            previewChannelName = previewChannelName,
            previewSlot = previewSlot,
            onAmbientLoaded = handleAmbientLoaded,
            refreshEnabled = epgSynced,
            watchFocus = previewButtonFocus,
            favoriteFocus = previewFocus,
            guideFocus = categoryListFocus,
            refreshFocus = channelListFocus,
            channelFocus = channelFocus,
            channelQuery = channelQueryState,
            channelNumberWidth = channelNumberWidth,
            focusedChannelId = focusedChannelIdState,
            contextInputState = contextInputStateState,
            contextChannel = contextChannelState,
            channelResultsFocused = channelResultsFocusedState,
            focusedChannelIndex = focusedChannelIndexState,
            clockNowMillis = clockMillisState,
            ambientUrl = ambientUrlState,
            rawLogoUrl = rawLogoUrl,
            ambientPrimary = animatedAmbientPrimary,
            ambientSecondary = animatedAmbientSecondary,
        )
    }

    // The Watch entry uses the same activate path as the stage's Watch button, so preview versus
    // fullscreen is decided the same way.
    contextChannel?.let { contextChannel ->
        LiveChannelMenu(
            contextChannel,
            selectedPreviewChannelId != null && contextChannel.id == selectedPreviewChannelId,
            clockMillis,
            contextInputState,
            {
                // The return target is recorded before activation, so focus can come back to this
                // channel afterwards.
                closeContextMenu()
                activate(
                    selectedPreviewChannelId,
                    actions,
                    categoryList,
                    channelList,
                    focusedChannelIdState,
                    categoryQueryState,
                    channelQueryState,
                    lastSearchState,
                    focusedCategoryIdState,
                    contextChannel,
                )
            },
            {
                // The toggle runs before the close; if it changes the list, the return effect then
                // picks the same channel or a neighbour.
                actions.toggleFavorite(contextChannel)
                closeContextMenu()
            },
            {
                // Removing from Recent may drop the row from the list, which is why the return
                // effect falls back to the same index.
                actions.removeRecentlyWatched(contextChannel)
                closeContextMenu()
            },
            ::closeContextMenu,
        )
    }
}

/**
 * Passed as the identity of the channel search field; the category filter field is given its own
 * literal.
 */
private const val ForgeLiveSearchPlaceholder = "cinematic-live-channels"

// Body of the live TV screen: the category index, the channel column with
// its search field and list, and the stage on the right.
@Composable
private fun BoxWithConstraintsScope.ForgeCinematicLiveBoxContent(
    loaded: LiveCatalogScreen.Loaded,
    hidden: List<LiveCategoryRow>,
    categoryListState: LazyListState,
    categoryQuery: MutableState<String>,
    categoryFocus: FocusRequester,
    selectedCategoryId: LiveCategoryId?,
    categorySearchFocus: FocusRequester,
    channelSearchFocus: FocusRequester,
    searchTarget: MutableState<LiveTvSearchTarget?>,
    selectedCategory: MutableState<LiveCategoryId?>,
    scope: CoroutineScope,
    categoryHighlight: MutableState<Boolean>,
    hoveredCategory: MutableState<LiveCategoryId?>,
    filteredChannels: List<LiveChannelRow>,
    selectedChannelId: LiveChannelId?,
    channelFocusTarget: MutableState<LiveChannelId?>,
    channelListState: LazyListState,
    actions: ForgeCinematicLiveActions,
    selectedChannel: LiveChannelRow?,
    selectedEpgSnapshot: LiveEpgSnapshot?,
    previewActive: Boolean,
    selectedPreviewChannelId: LiveChannelId?,
    previewChannelName: String?,
    previewSlot: @Composable (Modifier) -> Unit,
    onAmbientLoaded: (String) -> Unit,
    refreshEnabled: Boolean,
    watchFocus: FocusRequester,
    favoriteFocus: FocusRequester,
    guideFocus: FocusRequester,
    refreshFocus: FocusRequester,
    channelFocus: FocusRequester,
    channelQuery: MutableState<String>,
    channelNumberWidth: Dp,
    focusedChannelId: MutableState<LiveChannelId?>,
    contextInputState: MutableState<TvContextMenuInputState>,
    contextChannel: MutableState<LiveChannelRow?>,
    channelResultsFocused: MutableState<Boolean>,
    focusedChannelIndex: MutableState<Int>,
    clockNowMillis: MutableLongState,
    ambientUrl: MutableState<String?>,
    rawLogoUrl: String?,
    ambientPrimary: Color,
    ambientSecondary: Color,
) {
    // The width handed to forgeLiveColumns excludes both outer paddings. Example: maxWidth 960 dp
    // gives 960 - 14 - 22 = 924. The stage then fills whatever is left through weight(1f).
    val listWidth = maxWidth - PadStart
    // Only the index and channels widths from the result are used here.
    val layout = forgeLiveColumns((listWidth - PadEnd).value.toInt())

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = PadStart, top = PadTop, end = PadEnd, bottom = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Reading the state during composition subscribes this scope, so typing recomposes the
        // index with the new text.
        val categoryQueryValue = readQuery(categoryQuery)
        // Each callback is remembered against the holders it writes, so LiveIndex gets the same
        // lambda instances across recompositions.
        val onCategoryQuery = remember(categoryQuery) {
            { value: String -> categoryQuery.value = value }
        }
        // Despite its name, this only marks Categories as the last search target when the filter
        // field gains focus.
        val onCategoryClear = remember(searchTarget) {
            { searchTarget.value = LiveTvSearchTarget.Categories }
        }
        // Moving down from the filter field focuses the current category through the top-level
        // helper. Unlike the local helper, that one does nothing when the id is not in the list.
        val onCategorySelect = remember(
            hidden,
            selectedCategoryId,
            selectedCategory,
            scope,
            categoryListState,
        ) {
            {
                requestCategoryFocus(
                    hidden,
                    scope,
                    selectedCategoryId?.value,
                    selectedCategory,
                    categoryListState,
                    categoryFocus,
                )
            }
        }
        // Moving up from the first category launches CategorySearchFocusRequest with the filter
        // field's requester; the trailing Unit makes the lambda return Unit instead of the
        // launched Job.
        val onCategoryFocus = remember(scope) {
            { scope.launch(block = CategorySearchFocusRequest(categorySearchFocus)); Unit }
        }
        // When a row gains focus, both the focused and requested category ids follow it. When it
        // loses focus only the flag is cleared, so the last row stays the target for returning
        // focus.
        val onCategoryRow = remember(categoryHighlight, hoveredCategory, selectedCategory) {
            { category: LiveCategoryRow, highlighted: Boolean ->
                categoryHighlight.value = highlighted
                // The category is never written on focus loss, so blurring a row does not move the
                // requested category.
                if (highlighted) {
                    hoveredCategory.value = category.id
                    selectedCategory.value = category.id
                }
            }
        }
        // Moving right from the categories focuses the current channel target, scrolling if
        // needed; an empty channel list does nothing.
        val onChannelFocus = remember(
            filteredChannels,
            selectedChannelId,
            channelFocusTarget,
            scope,
            channelListState,
        ) {
            {
                if (filteredChannels.isNotEmpty()) {
                    requestChannelFocus(selectedChannelId?.value, filteredChannels, scope, channelFocusTarget, channelListState, channelFocus)
                }
            }
        }
        // LiveIndex takes its width from the layout result and the full height.
        LiveIndex(
            screen = loaded,
            categories = hidden,
            listState = categoryListState,
            query = categoryQueryValue,
            onQueryChange = onCategoryQuery,
            categoryFocus = categoryFocus,
            categoryFocusId = selectedCategoryId,
            filterFocus = categorySearchFocus,
            channelSearchFocus = channelSearchFocus,
            onFilterFocused = onCategoryClear,
            onFilterDown = onCategorySelect,
            onCategoryFocusChanged = onCategoryRow,
            onFirstCategoryUp = onCategoryFocus,
            onRight = onChannelFocus,
            onSelect = actions.selectCategory,
            onManage = actions.manageCategory,
            modifier = Modifier
                .width(layout.index.dp)
                .fillMaxHeight(),
        )

        // Horizontal gap between the index and the channel column.
        Spacer(Modifier.width(12.dp))

        Column(
            modifier = Modifier
                .width(layout.channels.dp)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The header row is HeaderHeight tall, like the index title and stage header, so the
            // columns line up.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HeaderHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Moving up from this field is cancelled and left goes to the category filter.
                // Moving down focuses the current channel target, or does nothing when no channel
                // is listed.
                ForgeTvSearchField(
                    value = readSecondaryQuery(channelQuery),
                    onValueChange = remember(channelQuery) {
                        { value: String -> channelQuery.value = value }
                    },
                    label = stringResource(R.string.live_search_channels),
                    identity = ForgeLiveSearchPlaceholder,
                    tvFocusRequester = channelSearchFocus,
                    upFocusRequester = FocusRequester.Cancel,
                    leftFocusRequester = categorySearchFocus,
                    onFocused = remember(searchTarget) {
                        { searchTarget.value = LiveTvSearchTarget.Channels }
                    },
                    onMoveDown = remember(
                        filteredChannels,
                        selectedChannelId,
                        channelFocusTarget,
                        scope,
                        channelListState,
                    ) {
                        {
                            if (filteredChannels.isNotEmpty()) {
                                requestChannelFocus(selectedChannelId?.value, filteredChannels, scope, channelFocusTarget, channelListState, channelFocus)
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(ControlHeight),
                    cinematic = true,
                ) {
                    Icon(imageVector = Icons.Outlined.Search, contentDescription = null)
                }
                Spacer(Modifier.width(ForgeCinematicSpacing.s12))
                // Counts the filtered channels, while the index header shows the screen's total.
                Text(
                    pluralStringResource(R.plurals.live_channels_count, filteredChannels.size, filteredChannels.size),
                    maxLines = 1,
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
                )
            }
            Spacer(Modifier.height(HeaderGap))
            // With nothing to list, a message chosen from the query and the selected virtual
            // category replaces the list.
            if (filteredChannels.isEmpty()) {
                LiveEmpty(liveEmptyText(loaded, readSecondaryQuery(channelQuery)))
            } else {
                // Keeps focus-driven scrolling at least ListEdgeMargin away from the list edges.
                LiveListScrollSpec {
                    // A lambda rather than a value, so canScrollBackward is read at draw time and
                    // the top fade follows scrolling without recomposition.
                    val canFadeTop = remember(channelListState) {
                        { channelListState.canScrollBackward }
                    }
                    // The bottom padding of 22 dp lets the last row scroll clear of the bottom
                    // fade.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .liveEdgeFade(canFadeTop, ListFadeTop, ListFadeBottom),
                        state = channelListState,
                        contentPadding = PaddingValues(top = 2.dp, bottom = 22.dp),
                        verticalArrangement = Arrangement.spacedBy(ChannelRowGap),
                    ) {
                        // Keying by the id string lets a row keep its state when filtering moves
                        // it to another index. LiveChannelItemContent returns a lambda that is
                        // called with the item scope and index.
                        itemsIndexed(filteredChannels, key = { _, c -> c.id.value }) { index, channel ->
                            LiveChannelItemContent(
                                filteredChannels,
                                selectedPreviewChannelId,
                                channelNumberWidth,
                                focusedChannelId,
                                categoryQuery,
                                channelQuery,
                                categoryListState,
                                channelListState,
                                searchTarget,
                                hoveredCategory,
                                actions,
                                contextInputState,
                                contextChannel,
                                selectedChannelId,
                                channelFocus,
                                channelResultsFocused,
                                focusedChannelIndex,
                                channelFocusTarget,
                                scope,
                                hidden,
                                selectedCategoryId,
                                selectedCategory,
                                filteredChannels,
                                clockNowMillis,
                                channelSearchFocus,
                                categoryFocus,
                                watchFocus,
                            )(this, index)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.width(20.dp))

        // Reading the clock here recomposes the stage each time the clock ticks, once a minute.
        val nowMs = readTimestamp(clockNowMillis)
        val stageEpgState = selectedEpgSnapshot?.state
        // forgeLiveOkHint decides the hint from the selected channel and preview state; the same
        // value later picks the Watch button's label and icon.
        val stageHint = forgeLiveOkHint(selectedChannel?.id, selectedPreviewChannelId, previewActive)
        // The ambient url reaches the stage only when it equals the selected channel's logo url;
        // any other url, or none, passes null.
        val panelLogoUrl = ambientUrl.value?.takeIf { it == rawLogoUrl }
        // Rebuilt when selectedChannel or the preview channel changes; with no selected channel,
        // activation does nothing.
        val onActivate = remember(selectedChannel, selectedPreviewChannelId) {
            {
                // Builds the restore snapshot from the current states and, through
                // liveTvChannelCenterAction, either starts a preview or opens fullscreen.
                if (selectedChannel != null) {
                    activate(
                        selectedPreviewChannelId,
                        actions,
                        categoryListState,
                        channelListState,
                        focusedChannelId,
                        categoryQuery,
                        channelQuery,
                        searchTarget,
                        hoveredCategory,
                        selectedChannel,
                    )
                }
            }
        }
        // With no selected channel the button does nothing; the stage shows no buttons in that
        // case anyway.
        val onStageFavorite = remember(selectedChannel, actions) {
            {
                if (selectedChannel != null) {
                    actions.toggleFavorite(selectedChannel)
                }
            }
        }
        // The guide and refresh actions are passed straight through, with no local state involved.
        val openLiveGuide = actions.openGuide
        val stageRefreshGuide = actions.refreshGuide
        // Pressing LEFT on Watch focuses the current channel target, scrolling the list first if
        // it is off-screen.
        val onStageLeft = remember(selectedChannelId, filteredChannels, channelFocusTarget, scope, channelListState) {
            {
                requestChannelFocus(selectedChannelId?.value, filteredChannels, scope, channelFocusTarget, channelListState, channelFocus)
            }
        }
        // Given weight(1f), the stage takes all the width the index, channel column and spacers
        // leave.
        LiveStage(
            channel = selectedChannel,
            nowMs = nowMs,
            guideState = stageEpgState,
            previewActive = previewActive,
            okHint = stageHint,
            previewChannelName = previewChannelName,
            previewSlot = previewSlot,
            panelLogoUrl = panelLogoUrl,
            onAmbientInfo = onAmbientLoaded,
            primary = ambientPrimary,
            secondary = ambientSecondary,
            refreshEnabled = refreshEnabled,
            watchFocus = watchFocus,
            favoriteFocus = favoriteFocus,
            guideFocus = guideFocus,
            refreshFocus = refreshFocus,
            onWatch = onActivate,
            onFavorite = onStageFavorite,
            onGuide = openLiveGuide,
            onRefresh = stageRefreshGuide,
            onLeftToChannels = onStageLeft,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
        )
    }
}

/**
 * Reading through these accessors still subscribes the calling composition, just as reading .value
 * directly would.
 */
private fun readQuery(state: MutableState<String>): String = state.value

private fun readSecondaryQuery(state: MutableState<String>): String = state.value

private fun readCategoryIdValue(state: MutableState<LiveCategoryId>): String = state.value.value

private fun writeCategoryIdValue(state: MutableState<LiveCategoryId>, value: String) {
    state.value = LiveCategoryId(value)
}

private fun readSearchTarget(state: MutableState<LiveTvSearchTarget?>): LiveTvSearchTarget? = state.value

private fun readCategoryFilterId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value

private fun writeCategoryFilterId(state: MutableState<LiveCategoryId?>, value: String?) {
    state.value = value?.let(::LiveCategoryId)
}

private fun readChannelSelectionId(state: MutableState<LiveChannelId?>): LiveChannelId? = state.value

/**
 * A null string stays null instead of being wrapped in an id.
 */
private fun writeChannelSelectionId(state: MutableState<LiveChannelId?>, value: String?) {
    state.value = value?.let(::LiveChannelId)
}

private fun readCategoryFocusId(state: MutableState<LiveCategoryId?>): String? = state.value?.value

private fun writeCategoryFocusId(state: MutableState<LiveCategoryId?>, value: String?) {
    state.value = value?.let(::LiveCategoryId)
}

private fun readChannelFocusId(state: MutableState<LiveChannelId?>): String? = state.value?.value

private fun writeChannelFocusId(state: MutableState<LiveChannelId?>, value: String?) {
    state.value = value?.let(::LiveChannelId)
}

private fun readChannelOpenId(state: MutableState<LiveChannelId?>): String? = state.value?.value

private fun writeChannelOpenId(state: MutableState<LiveChannelId?>, value: String?) {
    state.value = value?.let(::LiveChannelId)
}

private fun readLoadingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPlayingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePlayingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFullscreenFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFullscreenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readContextMenuIndex(state: MutableState<Int>): Int = state.value

private fun writeContextMenuIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readContextMenuRow(state: MutableState<LiveChannelRow?>): LiveChannelRow? = state.value

private fun readContextMenuState(state: MutableState<TvContextMenuInputState>): TvContextMenuInputState = state.value

private fun writeContextMenuRow(state: MutableState<LiveChannelRow?>, value: LiveChannelRow?) {
    state.value = value
}

private fun writeContextMenuState(state: MutableState<TvContextMenuInputState>, value: TvContextMenuInputState) {
    state.value = value
}

private fun readContextChannelId(state: MutableState<LiveChannelId?>): String? = state.value?.value

private fun writeContextChannelId(state: MutableState<LiveChannelId?>, value: String?) {
    state.value = value?.let(::LiveChannelId)
}

private fun readScrollIndex(state: MutableState<Int>): Int = state.value

private fun writeScrollIndex(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * longValue reads the primitive without boxing it into a Long.
 */
private fun readTimestamp(state: MutableLongState): Long = state.longValue

// Scrolls the category into view when it isn't visible, then focuses it after a frame.
internal fun requestCategoryFocus(
    categories: List<LiveCategoryRow>,
    scope: CoroutineScope,
    categoryId: String?,
    categoryFocusId: MutableState<LiveCategoryId?>,
    categoryList: LazyListState,
    categoryFocus: FocusRequester,
) {
    // Compares the raw id strings, so a null categoryId matches no row and the function returns at
    // once.
    val categoryIndex = categories.indexOfFirst { it.id.value == categoryId }
    if (categoryIndex < 0) {
        return
    }
    // The focus id is written synchronously, before the scroll coroutine starts, so the next
    // composition already targets this category.
    writeCategoryFocusId(categoryFocusId, categories[categoryIndex].id.value)
    // Layout info is read inside the coroutine, when it runs, not at the time of the call.
    scope.launch {
        // Scrolls only when the row is not laid out, so a visible row keeps its place.
        val categoryLayout = categoryList.layoutInfo
        val isVisible = categoryLayout.visibleItemsInfo.any { it.index == categoryIndex }
        if (!isVisible) {
            categoryList.scrollToItem(categoryIndex)
        }
        requestAfterFrame(categoryFocus)
    }
}

// Scrolls the channel into view when it isn't visible, then focuses it after a frame.
private fun requestChannelFocus(
    defaultChannelId: String?,
    channels: List<LiveChannelRow>,
    scope: CoroutineScope,
    channelFocusId: MutableState<LiveChannelId?>,
    channelList: LazyListState,
    channelFocus: FocusRequester,
    channelId: String? = defaultChannelId,
) {
    // Callers pass only the first id, so channelId normally equals defaultChannelId; an id missing
    // from the list means no write and no scroll.
    val channelIndex = channels.indexOfFirst { it.id.value == channelId }
    if (channelIndex < 0) {
        return
    }
    // As for categories, the target id is written before the coroutine so recomposition sees it at
    // once.
    writeChannelFocusId(channelFocusId, channels[channelIndex].id.value)
    scope.launch {
        val channelLayout = channelList.layoutInfo
        val isVisible = channelLayout.visibleItemsInfo.any { it.index == channelIndex }
        if (!isVisible) {
            channelList.scrollToItem(channelIndex)
        }
        requestAfterFrame(channelFocus)
    }
}

/**
 * Captures the queries, both lists' first visible index and offset, the last search target, the
 * category held in categoryFilterId and a channel id. This is the same set of values the screen
 * later reads back from restore.
 */
private fun catalogSnapshot(
    categoryList: LazyListState,
    channelList: LazyListState,
    channelSelectionId: MutableState<LiveChannelId?>,
    query: MutableState<String>,
    secondaryQuery: MutableState<String>,
    searchTarget: MutableState<LiveTvSearchTarget?>,
    categoryFilterId: MutableState<LiveCategoryId?>,
    selectedChannelId: LiveChannelId? = readChannelSelectionId(channelSelectionId),
): LiveTvCatalogSnapshot =
    LiveTvCatalogSnapshot(
        categoryQuery = readQuery(query),
        channelQuery = readSecondaryQuery(secondaryQuery),
        categoryIndex = categoryList.firstVisibleItemIndex,
        categoryOffset = categoryList.firstVisibleItemScrollOffset,
        channelIndex = channelList.firstVisibleItemIndex,
        channelOffset = channelList.firstVisibleItemScrollOffset,
        lastSearch = readSearchTarget(searchTarget),
        focusedCategoryId = readCategoryFilterId(categoryFilterId),
        focusedChannelId = selectedChannelId,
    )

/**
 * Turns a press on a channel into either a preview or fullscreen playback, handing the snapshot
 * over so the screen can restore its state on return.
 */
internal fun activate(
    previewChannelId: LiveChannelId?,
    actions: ForgeCinematicLiveActions,
    categoryList: LazyListState,
    channelList: LazyListState,
    channelSelectionId: MutableState<LiveChannelId?>,
    query: MutableState<String>,
    secondaryQuery: MutableState<String>,
    searchTarget: MutableState<LiveTvSearchTarget?>,
    categoryFilterId: MutableState<LiveCategoryId?>,
    channel: LiveChannelRow,
) {
    // The activated channel overrides the state's channel id, so the snapshot records the channel
    // that was pressed.
    val snapshot = catalogSnapshot(
        categoryList = categoryList,
        channelList = channelList,
        channelSelectionId = channelSelectionId,
        query = query,
        secondaryQuery = secondaryQuery,
        searchTarget = searchTarget,
        categoryFilterId = categoryFilterId,
        selectedChannelId = channel.id,
    )
    // liveTvChannelCenterAction compares the channel with the current preview channel.
    // SelectPreview starts previewing this channel, and OpenFullscreen opens playback without
    // naming a channel.
    when (liveTvChannelCenterAction(previewChannelId, channel.id)) {
        is LiveTvChannelCenterAction.SelectPreview -> actions.selectPreview(channel, snapshot)
        LiveTvChannelCenterAction.OpenFullscreen -> actions.openFullscreen(snapshot)
    }
}

private fun closeContextMenu(
    contextMenuChannel: MutableState<LiveChannelRow?>,
    contextChannelId: MutableState<LiveChannelId?>,
    contextMenuIndex: MutableState<Int>,
    scrollIndex: MutableState<Int>,
    contextMenuState: MutableState<TvContextMenuInputState>,
) {
    val channel = readContextMenuRow(contextMenuChannel)
    writeContextChannelId(contextChannelId, channel?.id?.value)
    writeScrollIndex(scrollIndex, readContextMenuIndex(contextMenuIndex))
    writeContextMenuRow(contextMenuChannel, null)
    writeContextMenuState(contextMenuState, TvContextMenuInputState.Armed)
}

private fun readOverlayFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeOverlayFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStatusText(state: MutableState<String>): String = state.value

private fun readSelectedIndex(state: MutableIntState): Int = state.intValue

private fun readAmbientColors(state: MutableState<ForgeAmbientColors>): ForgeAmbientColors = state.value

// Radial glow anchored near the top right corner, tinted by the two ambience colors
private fun Modifier.liveAmbience(primary: Color, secondary: Color): Modifier {
    return drawBehind {
        // The glow centre sits at 82 % of the width and 10 % of the height, with a radius of 60 %
        // of the width. Example: 1920 x 1080 px gives centre (1574.4, 108) and radius 1152 px,
        // fading from 40 % primary to 14 % secondary halfway out to transparent.
        val brush = Brush.radialGradient(
            0.0f to primary.copy(alpha = 0.4f),
            0.5f to secondary.copy(alpha = 0.14f),
            1.0f to Color.Transparent,
            center = Offset(x = size.width * 0.82f, y = size.height * 0.1f),
            radius = size.width * 0.6f
        )
        // Drawn behind the content and covering the whole area.
        drawRect(brush = brush)
    }
}

/**
 * Masks the list so rows fade out near its edges. The top fade appears only when the list can
 * scroll back; the bottom fade is always applied.
 */
private fun Modifier.liveEdgeFade(canScrollBack: () -> Boolean, topInset: Dp, bottomInset: Dp): Modifier {
    // Offscreen compositing so the DstIn mask only affects this layer's content
    return graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            val height = size.height
            // A list with no height is left unmasked, which also avoids dividing by zero below.
            if (height <= 0f) return@drawWithContent
            // Fade clears the absolute inset actually used, capped at 40% of the height
            val topFraction = if (canScrollBack()) {
                (topInset.toPx() / height).coerceIn(0f, 0.4f)
            } else {
                // With no top fade, the mask starts opaque, so the first row is drawn fully.
                0f
            }
            // Example at density 2: 26 dp is 52 px, so a 600 px list fades its last 52/600 = 0.087
            // of the height, and a 100 px list gets 0.52, capped to 0.4.
            val bottomFraction = (bottomInset.toPx() / height).coerceIn(0f, 0.4f)
            // DstIn keeps the already drawn content only where the mask is opaque and scales its
            // alpha by the mask elsewhere.
            drawRect(
                brush = Brush.verticalGradient(
                    0.0f to (if (topFraction > 0f) Color.Transparent else Color.Black),
                    topFraction to Color.Black,
                    (1f - bottomFraction) to Color.Black,
                    1.0f to Color.Transparent
                ),
                blendMode = BlendMode.DstIn
            )
        }
}

/**
 * Both lists are wrapped in this, so focus scrolling in the category and channel lists follows the
 * same edge margin.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun LiveListScrollSpec(content: @Composable () -> Unit) {
    // Convert the edge margin to pixels to derive the keep-visible margins
    val density = LocalDensity.current
    // The margin is converted to pixels with the current density, and the spec is rebuilt only
    // when that pixel value changes.
    val marginPx = with(density) { ListEdgeMargin.toPx() }

    // Inject the keep-visible margin construct into focus scroll requests inside this scope
    val liveSpec = remember(marginPx) { LiveBringIntoView(marginPx) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides liveSpec, content)
}

/**
 * Sizes the number column from the largest channel number: about 7 dp per digit plus 2 dp, kept
 * between 14 and 44 dp.
 */
private fun liveNumberWidth(channels: List<LiveChannelRow>): Dp {
    var highestNumeric = 0
    for (row in channels) {
        // Rows without a number are skipped and do not affect the width.
        val number = row.number ?: continue
        if (number > highestNumeric) {
            highestNumeric = number
        }
    }
    // If no positive number exists, 0 dp is returned, and LiveChannelEntry then leaves the number
    // column out.
    if (highestNumeric <= 0) return 0.dp
    val digits = highestNumeric.toString().length
    // Example: highest number 1234 has 4 digits, so 4*7+2 = 30 dp; 7 gives 9, clamped up to 14 dp;
    // a 7-digit number gives 51, clamped down to 44 dp.
    return (digits * 7 + 2).coerceIn(14, 44).dp
}

/**
 * Uses the default locale's integer grouping; callers remember the result per count.
 */
private fun formatCount(count: Int): String = NumberFormat.getIntegerInstance().format(count)

// Category index of the live-TV screen: header, category filter field and the
// category list.
@Composable
private fun LiveIndex(
    screen: LiveCatalogScreen.Loaded,
    categories: List<LiveCategoryRow>,
    listState: LazyListState,
    query: String,
    onQueryChange: (String) -> Unit,
    categoryFocus: FocusRequester,
    categoryFocusId: LiveCategoryId?,
    filterFocus: FocusRequester,
    channelSearchFocus: FocusRequester,
    onFilterFocused: () -> Unit,
    onFilterDown: () -> Unit,
    onCategoryFocusChanged: (LiveCategoryRow, Boolean) -> Unit,
    onFirstCategoryUp: () -> Unit,
    onRight: () -> Unit,
    onSelect: (LiveCategoryId) -> Unit,
    onManage: ((LiveCategoryId) -> Unit)?,
    modifier: Modifier,
) {
    // From top to bottom: the title, the total count and connection name, the filter field, then
    // the category list or a no-match message.
    Column(modifier = modifier) {
        Text(
            text = stringResource(R.string.nav_live_tv),
            modifier = Modifier.height(HeaderHeight),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = ForgeCinematicType.display.copy(
                fontSize = 30.sp,
                lineHeight = HeaderHeight.value.sp,
            ),
        )
        // The header shows the screen's total channel count, not the filtered number.
        val channelCount = screen.summary.channelCount
        Text(
            text = pluralStringResource(R.plurals.live_channels_count, channelCount, channelCount) +
                "  \u00b7  " + screen.connectionName,
            modifier = Modifier.padding(top = 2.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
        )
        Spacer(Modifier.height(ForgeCinematicSpacing.s8))
        // Moving up out of the filter field is cancelled; it stays in the index.
        ForgeTvSearchField(
            query,
            onQueryChange,
            stringResource(R.string.live_filter_categories),
            "cinematic-live-categories",
            filterFocus,
            FocusRequester.Cancel,
            rightFocusRequester = channelSearchFocus,
            onFocused = onFilterFocused,
            onMoveDown = onFilterDown,
            modifier = Modifier.fillMaxWidth().height(ControlHeight),
            cinematic = true,
        ) {
            Icon(Icons.Outlined.Search, contentDescription = null)
        }
        Spacer(Modifier.height(ForgeCinematicSpacing.s4))
        // The message is indented by CategoryTextStart so it lines up with category labels.
        if (categories.isEmpty()) {
            Text(
                text = stringResource(R.string.live_no_categories_match),
                modifier = Modifier.padding(start = CategoryTextStart, top = ForgeCinematicSpacing.s8),
                style = ForgeCinematicType.caption,
            )
        } else {
            // Recomputed only when the category list changes; every item receives it to place the
            // provider group header.
            val providerHeaderIndex = remember(categories) {
                forgeLiveProviderHeaderIndex(categories.map { it.id })
            }
            LiveListScrollSpec {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .liveEdgeFade(
                            remember(listState) { { listState.canScrollBackward } },
                            ListFadeTop,
                            ListFadeBottom,
                        ),
                    state = listState,
                    contentPadding = PaddingValues(top = 4.dp, bottom = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Keys by the id string so items keep their state when the filter changes the
                    // list.
                    itemsIndexed(categories, key = { _, c -> c.id.value }) { index, category ->
                        LiveCategoryItem(
                            items = categories,
                            headerIndex = providerHeaderIndex,
                            screen = screen,
                            onSelect = onSelect,
                            onManage = onManage,
                            categoryFocusId = categoryFocusId?.value,
                            categoryFocus = categoryFocus,
                            onCategoryFocusChanged = onCategoryFocusChanged,
                            onFirstCategoryUp = onFirstCategoryUp,
                            onRight = onRight,
                            categories = categories,
                        )(this, index)
                    }
                }
            }
        }
    }
}

/**
 * Used for the provider group header inside the category list.
 */
@Composable
internal fun LiveCategoryGroupHeader() {
    // Starts at CategoryTextStart so the header lines up with the category labels below it.
    Text(
        text = stringResource(R.string.catalog_categories_header).uppercase(),
            modifier = Modifier.padding(start = CategoryTextStart, top = 10.dp, bottom = 4.dp),
        maxLines = 1,
        style = ForgeCinematicType.tag.copy(
            color = ForgeCinematicColors.text3,
            letterSpacing = 0.14.em,
        ),
    )
}

/**
 * Virtual categories show localised names; any other category shows its provider name unchanged.
 */
@Composable
private fun liveCategoryName(row: LiveCategoryRow): String {
    return when (forgeLiveVirtualOf(row.id)) {
        ForgeLiveVirtual.All -> stringResource(R.string.live_category_all)
        ForgeLiveVirtual.Favorites -> stringResource(R.string.nav_favorites)
        ForgeLiveVirtual.Recent -> stringResource(R.string.live_category_recent)
        null -> row.name
    }
}

/**
 * Draws one category row: an indicator slot, then a focusable pill with an icon, the name and the
 * channel count. Focus is tracked locally and changes the colours and the label motion.
 */
@Composable
internal fun LiveCategoryEntry(
    category: LiveCategoryRow,
    selected: Boolean,
    onClick: () -> Unit,
    onManage: (() -> Unit)?,
    modifier: Modifier,
) {
    val colors = ForgeCinematicColors
    val reduceMotion = LocalForgeReduceMotion.current
    val virtual = forgeLiveVirtualOf(category.id)
    var focused by remember { mutableStateOf(false) }
    // Colour priority: focus first, then selection, then virtual categories, then plain
    // categories.
    val tint = when {
        focused -> colors.textOnFocus
        selected -> colors.accent
        virtual != null -> colors.text1
        else -> colors.text2
    }

    Row(
        Modifier
            .fillMaxWidth()
            .height(CategoryRowHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot keeps its width even when empty, so labels do not shift when the selection
        // moves.
        Box(Modifier.width(CategoryIndicatorSlot), contentAlignment = Alignment.CenterStart) {
            if (selected) Box(
                Modifier
                    .width(3.dp)
                    .height(15.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.accent),
            )
        }
        // The caller's modifier, with its focus requester, goes on this inner Row, so focus and
        // presses land on the pill and not on the indicator slot.
        Row(
            modifier
                .weight(1f)
                .fillMaxHeight()
                .onFocusChanged { focused = it.isFocused }
                .clip(RoundedCornerShape(8.dp))
                .background(if (focused) colors.focus else Color.Transparent)
                .semantics { this.selected = selected }
                .categoryManagementPressable(liveCategoryName(category), category.id.value, onClick, onManage)
                .padding(start = 9.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Virtual categories get a glyph; network categories show their parental lock state.
            when (virtual) {
                ForgeLiveVirtual.All -> ForgeGlyphGrid(tint, size = 12.dp)
                ForgeLiveVirtual.Favorites -> ForgeTvHeartIcon(false, tint, iconSize = 13.dp)
                ForgeLiveVirtual.Recent -> ForgeGlyphRecent(tint, size = 12.dp)
                null -> TvCategoryPadlock(CategoryCatalog.Live, category.id.value, tint)
            }
            val labelStyle = ForgeCinematicType.label.copy(
                color = tint,
                // At-rest entries carry Medium; focused or selected ones SemiBold.
                fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Medium,
            )
            val labelText = liveCategoryName(category)
            // A focused label scrolls without end after 900 ms unless reduce motion is on;
            // otherwise long names are cut with an ellipsis.
            if (focused && !reduceMotion) {
                Text(
                    labelText,
                    style = labelStyle,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .basicMarquee(iterations = Int.MAX_VALUE, initialDelayMillis = 900),
                )
            } else {
                Text(
                    labelText,
                    style = labelStyle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            // Formatted once per count value, not on every recomposition.
            val countText = remember(category.channelCount) { formatCount(category.channelCount) }
            Text(
                countText,
                maxLines = 1,
                style = ForgeCinematicType.caption.copy(
                    color = if (focused) TextSecondaryOnFocus else if (selected) colors.accent.copy(alpha = .8f) else colors.text3,
                    fontSize = 11.sp,
                ),
            )
        }
    }
}

/**
 * Draws one channel row. Its state comes from local focus and whether the channel is tuned, and
 * its name and programme come from a model rebuilt at most once a minute.
 */
@Composable
internal fun LiveChannelEntry(
    row: LiveChannelRow,
    nowMillis: Long,
    tuned: Boolean,
    numberWidth: Dp,
    onClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = ForgeCinematicColors
    // Keyed by row id, so a composable reused for another channel starts unfocused.
    var focused by remember(row.id) { mutableStateOf(false) }
    // forgeLiveRowState combines focus and tuned into one of three states; every colour choice
    // below follows it.
    val rowState = forgeLiveRowState(focused, tuned)
    val onFocus = rowState == ForgeLiveRowState.Focused
    // The model is rebuilt at most once per minute of wall-clock time.
    val model = remember(row.name, row.epg, nowMillis / 60_000L) { forgeLiveRowModel(row, nowMillis) }
    val shape = RoundedCornerShape(8.dp)

    // The press handling comes after clip and background but before padding, so the whole rounded
    // row responds to input.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(ChannelRowHeight)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(
                when (rowState) {
                    ForgeLiveRowState.Focused -> c.focus
                    ForgeLiveRowState.Playing -> c.accentSoft
                    ForgeLiveRowState.Rest -> Color.Transparent
                },
            )
            .forgeTvRowPressable(
                onClick = onClick,
                onLongClick = onLongClick,
                longClickLabel = stringResource(R.string.live_actions_title),
            )
            .padding(start = 6.dp, end = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a 0 dp width the number column is left out, so rows without numbers waste no space.
        if (numberWidth > 0.dp) {
            Text(
                text = row.number?.toString().orEmpty(),
                modifier = Modifier.width(numberWidth),
                style = ForgeCinematicType.caption.copy(
                    color = when (rowState) {
                        ForgeLiveRowState.Focused -> TextSecondaryOnFocus
                        ForgeLiveRowState.Playing -> c.accent
                        ForgeLiveRowState.Rest -> c.text3
                    },
                    textAlign = TextAlign.End,
                ),
                maxLines = 1,
            )
        }
        // The row logo is 44 x 28 dp and shows initials until the image loads.
        LiveLogo(row.logoUrl, model.name.name, RowLogoW, RowLogoH)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight with fill = false lets a long name shrink to leave room for the tags,
                // favourite and tuned glyphs without stretching a short name.
                Text(
                    text = model.name.name,
                    modifier = Modifier.weight(1f, fill = false),
                    style = ForgeCinematicType.titleM.copy(
                        color = when (rowState) {
                            ForgeLiveRowState.Focused -> c.textOnFocus
                            else -> c.text1
                        },
                        fontSize = 14.sp,
                        lineHeight = 17.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Quality tags come from the parsed channel name, each drawn as a small outlined
                // label.
                model.name.quality.forEach { tag -> QualityTag(tag, onFocus) }
                if (row.isFavorite) {
                    val favCd = stringResource(R.string.catalog_badge_favorite)
                    ForgeTvHeartIcon(
                        true,
                        if (onFocus) GoldOnFocus else c.gold,
                        Modifier.semantics { contentDescription = favCd },
                        11.dp,
                    )
                }
                if (tuned) {
                    val nowPlayingDescription = stringResource(R.string.live_badge_playing)
                    ForgeGlyphTuned(
                        if (onFocus) AccentOnFocus else c.accent,
                        Modifier.semantics { contentDescription = nowPlayingDescription },
                        11.dp,
                    )
                }
            }
            // The programme line and progress bar appear only when the model has a current
            // programme.
            model.epg?.let { epg ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = epg.now.title,
                        modifier = Modifier.weight(1f),
                        style = ForgeCinematicType.caption.copy(
                            color = if (onFocus) LiveOnFocus else c.live,
                            lineHeight = 15.sp,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    ForgeCinematicProgressBar(
                        epg.now.progress,
                        Modifier.width(26.dp),
                        if (onFocus) LiveOnFocus else c.live,
                        3.dp,
                    )
                }
            }
        }
    }
}

/**
 * Small outlined tag; the colour follows focus, and the border uses the same colour at 45 % alpha.
 */
@Composable
private fun QualityTag(text: String, onFocus: Boolean) {
    val c = if (onFocus) TextSecondaryOnFocus else ForgeCinematicColors.text2
    Text(
        text,
        style = ForgeCinematicType.tag.copy(fontSize = 9.sp, lineHeight = 11.sp, color = c),
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(ForgeCinematicSpacing.s4))
            .border(1.dp, c.copy(alpha = 0.45f), RoundedCornerShape(ForgeCinematicSpacing.s4))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/**
 * Shows initials until the channel logo image has loaded; the image is requested at the slot's
 * pixel size.
 */
@Composable
fun LiveLogo(url: String?, name: String, width: Dp, height: Dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Keyed by URL, so a new logo shows initials again until it loads.
    var loaded by remember(url) { mutableStateOf(false) }
    // Size is in pixels. Example: 44 x 28 dp at density 2 asks for an 88 x 56 px image.
    val request = remember(url, width, height) {
        ImageRequest.Builder(context)
            .data(url)
            .size(Size(with(density) { width.roundToPx() }, with(density) { height.roundToPx() }))
            .build()
    }
    // With a null URL no content lambda is passed to the plate.
    ForgeCinematicLogoPlate(
        name,
        modifier,
        width,
        height,
        if (url != null) {
            {
                // Initials stay visible until the logo has loaded successfully.
                if (!loaded) {
                    Text(
                        forgeLogoInitials(name),
                        maxLines = 1,
                        style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3),
                    )
                }
                // Only Success sets loaded; loading and error states leave the initials showing
                // under the image.
                AsyncImage(
                    request,
                    null,
                    modifier = Modifier.fillMaxSize().padding(3.dp),
                    onState = { state -> loaded = state is AsyncImagePainter.State.Success },
                    contentScale = ContentScale.Fit,
                )
            }
        } else {
            null
        },
    )
}

/**
 * A title and an explanation line, padded to sit inside the channel column.
 */
@Composable
private fun LiveEmpty(text: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.live_empty_title), style = ForgeCinematicType.titleM)
        Text(text, style = ForgeCinematicType.caption)
    }
}

/**
 * A query takes priority over the category kind, so searching inside Favorites shows the search
 * message.
 */
@Composable
private fun liveEmptyText(loaded: LiveCatalogScreen.Loaded, query: String): String = when {
    query.isNotBlank() -> stringResource(R.string.live_empty_search)
    forgeLiveVirtualOf(loaded.selectedCategoryId) == ForgeLiveVirtual.Favorites -> stringResource(R.string.live_empty_favorites)
    forgeLiveVirtualOf(loaded.selectedCategoryId) == ForgeLiveVirtual.Recent -> stringResource(R.string.live_empty_recent)
    else -> stringResource(R.string.live_empty_category)
}

/**
 * Right-hand column: a header, a 16:9 panel, channel details, the programme and the action
 * buttons.
 */
@Composable
private fun LiveStage(
    channel: LiveChannelRow?,
    nowMs: Long,
    guideState: LiveEpgState?,
    previewActive: Boolean,
    okHint: ForgeLiveOkHint,
    previewChannelName: String?,
    /** Preview surface shown in the stage while the preview is active. */
    previewSlot: @Composable (Modifier) -> Unit,
    panelLogoUrl: String?,
    onAmbientInfo: (String) -> Unit,
    primary: Color,
    secondary: Color,
    refreshEnabled: Boolean,
    watchFocus: FocusRequester,
    favoriteFocus: FocusRequester,
    guideFocus: FocusRequester,
    refreshFocus: FocusRequester,
    onWatch: () -> Unit,
    onFavorite: () -> Unit,
    onGuide: () -> Unit,
    onRefresh: () -> Unit,
    onLeftToChannels: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Shows the guide loading text and the optional clock, right-aligned.
        LiveStageHeader(guideState, nowMs)
        // The spacer is HeaderGap plus 2 dp.
        Spacer(Modifier.height(HeaderGap + 2.dp))

        val stageShape = RoundedCornerShape(12.dp)
        // The panel keeps a 16:9 ratio at the column's width, and clipping keeps the preview and
        // gradients inside its rounded corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(stageShape)
                .background(ForgeCinematicColors.bg0),
            contentAlignment = Alignment.Center,
        ) {
            // The preview covers the panel, so the logo is not drawn; a probe supplies ambient
            // colours for the logo instead.
            if (previewActive) {
                previewSlot(Modifier.fillMaxSize())
                // Probes the panel logo for ambient info when none is known for it yet.
                if (panelLogoUrl != null && liveAmbientInfo(panelLogoUrl) == null) {
                    // The probe is removed once either cache has info for the URL, so each URL is
                    // probed at most until a result is cached.
                    LiveAmbientProbe(panelLogoUrl, onAmbientInfo)
                }
            } else {
                // Without a preview, the panel shows a gradient of the ambient colours at 92 %
                // alpha with the channel logo on top.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.linearGradient(
                            listOf(
                                primary.copy(alpha = 0.92f),
                                secondary.copy(alpha = 0.92f),
                            ),
                        ),
                    ),
                )
                // panelLogoUrl can be null while the ambient debounce runs, and PanelLogo then
                // shows initials.
                channel?.let { row ->
                    PanelLogo(
                        url = panelLogoUrl,
                        fallbackName = forgeLiveName(row.name).name,
                        onInfo = onAmbientInfo,
                    )
                }
            }

            // A null hint leaves out both the bottom scrim and the hint row.
            val okHintText = liveOkHintText(okHint, channel != null, previewChannelName)
            if (okHintText != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(
                            Brush.verticalGradient(
                                0.0f to Color.Transparent,
                                1.0f to Color.Black.copy(alpha = 0.72f),
                            ),
                        ),
                )
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 12.dp, end = 12.dp, bottom = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the previewing-another-channel hint uses the accent colour; the other
                    // hints use the primary text colour.
                    val hintColor =
                        if (okHint == ForgeLiveOkHint.PreviewingOther) ForgeCinematicColors.accent
                        else ForgeCinematicColors.text1
                    when (okHint) {
                        ForgeLiveOkHint.PreviewingOther -> ForgeGlyphTuned(hintColor, Modifier, size = 11.dp)
                        ForgeLiveOkHint.Fullscreen -> ForgeGlyphExpand(hintColor, Modifier, size = 13.dp)
                        ForgeLiveOkHint.StartPreview -> ForgeGlyphPlay(hintColor, Modifier, size = 12.dp)
                    }
                    Text(
                        text = okHintText,
                        style = ForgeCinematicType.caption.copy(
                            color = hintColor,
                            fontWeight = FontWeight.Medium,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Drawn after the other panel content, so the LIVE badge stays on top of the preview.
            if (previewActive) {
                LiveBadge(Modifier.align(Alignment.TopStart).padding(10.dp))
            }
        }

        // With no channel, the prompt shows only when no preview is running; a running preview
        // leaves the area below empty.
        if (channel == null) {
            if (!previewActive) {
                Text(
                    stringResource(R.string.live_select_channel),
                    style = ForgeCinematicType.body,
                    modifier = Modifier.padding(top = ForgeCinematicSpacing.s16),
                )
            }
        } else {
            val epg = channel.epg
            // The model is keyed to the minute, like the channel rows.
            val model = remember(channel.name, epg, nowMs / 60_000L) {
                forgeLiveRowModel(channel, nowMs)
            }
            // forgeLiveEpgStatus picks one of three outcomes below from the channel's programme
            // and the guide state.
            val epgStatus = forgeLiveEpgStatus(model.epg, guideState)
            Spacer(Modifier.height(ForgeCinematicSpacing.s12))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LiveLogo(channel.logoUrl, model.name.name, StageLogoW, StageLogoH)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        model.name.name,
                        style = ForgeCinematicType.headline.copy(
                            fontSize = 22.sp,
                            lineHeight = 24.sp,
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        channel.number?.let {
                            Text(
                                stringResource(R.string.live_channel_number, it),
                                style = ForgeCinematicType.caption,
                                maxLines = 1,
                            )
                        }
                        model.name.quality.forEach { quality ->
                            QualityTag(quality, onFocus = false)
                        }
                        if (channel.isFavorite) {
                            ForgeTvHeartIcon(
                                filled = true,
                                tint = ForgeCinematicColors.gold,
                                modifier = Modifier,
                                iconSize = 11.dp,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(ForgeCinematicSpacing.s12))
            when (epgStatus) {
                ForgeLiveEpgStatus.Available -> model.epg?.let {
                    LiveProgramme(epg = it, nowMillis = nowMs)
                }
                ForgeLiveEpgStatus.Loading -> Text(
                    stringResource(R.string.live_guide_loading),
                    style = ForgeCinematicType.caption,
                )
                ForgeLiveEpgStatus.None -> Text(
                    stringResource(R.string.live_no_guide),
                    style = ForgeCinematicType.caption,
                )
            }

            // Weighted spacer that pushes the action buttons to the bottom of the column.
            Spacer(Modifier.weight(1f))

            // The same hint decides the Watch button's label and icon, so the button matches the
            // panel text.
            val fullScreenLive = okHint == ForgeLiveOkHint.Fullscreen
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val watchLabel = stringResource(
                    if (fullScreenLive) R.string.live_action_fullscreen else R.string.live_action_watch,
                )
                // Watch is the first button; right goes to Favorite, and up and down are blocked
                // so focus stays in the button row.
                LiveActionButton(
                    watchLabel,
                    watchLabel,
                    onWatch,
                    modifier = Modifier
                        .focusRequester(watchFocus)
                        .focusProperties {
                            // LEFT is handled by the key handler below, which hands focus back
                            // to the channel list.
                            left = FocusRequester.Cancel
                            right = favoriteFocus
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        }
                        .onPreviewKeyEvent { event ->
                            if (!event.isDpad(android.view.KeyEvent.KEYCODE_DPAD_LEFT)) {
                                // Every event other than a LEFT key-down, key-up included, passes
                                // through untouched.
                                return@onPreviewKeyEvent false
                            }
                            // Only the initial press hands off focus; held-key repeats are
                            // still consumed.
                            if (event.isInitial()) onLeftToChannels()
                            // Consumes every LEFT key-down, so held-key repeats cannot move focus
                            // on their own.
                            true
                        },
                    primary = true,
                ) { tint ->
                    if (fullScreenLive) ForgeGlyphExpand(tint, Modifier, size = 14.dp)
                    else ForgeGlyphPlay(tint, Modifier, size = 13.dp)
                }
                // Icon-only button whose label, and its selected styling, follow the current
                // favourite state.
                val favoriteLabel = stringResource(
                    if (channel.isFavorite) R.string.live_action_remove_favorite
                    else R.string.live_action_add_favorite,
                )
                LiveActionButton(
                    null,
                    favoriteLabel,
                    onFavorite,
                    modifier = Modifier
                        .focusRequester(favoriteFocus)
                        .focusProperties {
                            left = watchFocus
                            right = guideFocus
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        },
                    selected = channel.isFavorite,
                ) { tint ->
                    ForgeTvHeartIcon(
                        filled = channel.isFavorite,
                        tint = tint,
                        modifier = Modifier,
                        iconSize = 16.dp,
                    )
                }
                val guideLabel = stringResource(R.string.live_action_guide)
                LiveActionButton(
                    guideLabel,
                    guideLabel,
                    onGuide,
                    modifier = Modifier
                        .focusRequester(guideFocus)
                        .focusProperties {
                            left = favoriteFocus
                            // Right from Guide reaches Refresh only while a refresh is allowed;
                            // otherwise the move is cancelled.
                            right = if (refreshEnabled) refreshFocus else FocusRequester.Cancel
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        },
                    icon = { tint -> ForgeGlyphGuide(tint, Modifier, size = 13.dp) },
                )
                val refreshLabel = stringResource(R.string.live_action_refresh_guide)
                // When disabled the button is dimmed and cannot take focus.
                LiveActionButton(
                    null,
                    refreshLabel,
                    onRefresh,
                    enabled = refreshEnabled,
                    modifier = Modifier
                        .focusRequester(refreshFocus)
                        .focusProperties {
                            left = guideFocus
                            right = FocusRequester.Cancel
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        },
                ) { tint ->
                    ForgeGlyphRefresh(
                        tint = tint,
                        modifier = Modifier,
                        size = 14.dp,
                    )
                }
            }
        }
    }
}

/**
 * Returns null when previewing another channel with no known name, or when asked to start a
 * preview without a channel.
 */
@Composable
private fun liveOkHintText(
    hint: ForgeLiveOkHint,
    hasChannel: Boolean,
    previewChannelName: String?,
): String? = when (hint) {
    ForgeLiveOkHint.PreviewingOther -> previewChannelName?.let {
        stringResource(R.string.live_previewing, forgeLiveName(it).name)
    }
    ForgeLiveOkHint.Fullscreen -> stringResource(R.string.live_hint_fullscreen)
    ForgeLiveOkHint.StartPreview -> if (hasChannel) {
        stringResource(R.string.live_hint_preview)
    } else {
        null
    }
}

/**
 * The loading text shows for LOADING_CACHE, NO_CACHE and SYNCING; the clock shows only when the
 * showClock preference is on.
 */
@Composable
private fun LiveStageHeader(
    guideState: LiveEpgState?,
    nowMillis: Long,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(HeaderHeight),
        horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight with fill = false lets the loading text shrink before the clock does.
        if (guideState == LiveEpgState.LOADING_CACHE || guideState == LiveEpgState.NO_CACHE || guideState == LiveEpgState.SYNCING) {
            Text(
                text = stringResource(R.string.live_guide_loading),
                modifier = Modifier.weight(1f, fill = false),
                style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        val general = LocalForgeGeneralPreferences.current
        if (general.showClock) {
            val context = LocalContext.current
            // DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
            val clockText = DateFormat.getTimeFormat(context).format(Date(nowMillis))
            Text(
                text = clockText,
                style = ForgeCinematicType.headline.copy(fontSize = 22.sp, lineHeight = 24.sp),
                maxLines = 1,
            )
        }
    }
}

/**
 * Dark rounded badge with a dot and the upper-cased LIVE label in the live colour.
 */
@Composable
private fun LiveBadge(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicSpacing.s4))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(ForgeCinematicColors.live),
        )
        Text(
            text = stringResource(R.string.live_badge_live).uppercase(),
            style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.live, fontSize = 10.sp),
            maxLines = 1,
        )
    }
}

/**
 * Pill button with local focus tracking. Focus scales it to 1.05 and switches to focus colours;
 * disabled buttons are dimmed to 38 % and cannot take focus.
 */
@Composable
private fun LiveActionButton(
    text: String?,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    icon: @Composable (Color) -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // The scale animates over a forgeMotionMs duration, applied through graphicsLayer so layout is
    // not affected.
    val scale by animateFloatAsState(if (focused) 1.05f else 1f, tween(forgeMotionMs(150)), label = "live-action-scale")
    val shape = RoundedCornerShape(ForgeCinematicShapes.pill)
    // The content colour is picked by focus first, then selection, then the default.
    val foreground = when {
        focused -> ForgeCinematicColors.textOnFocus
        selected -> ForgeCinematicColors.gold
        else -> ForgeCinematicColors.text1
    }
    // Scaling is applied before clipping, so the whole pill, background and border included, grows
    // on focus.
    Row(
        modifier = modifier
            .height(ActionHeight)
            // Icon-only buttons are square.
            .then(if (text == null) Modifier.width(ActionHeight) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .alpha(if (enabled) 1f else 0.38f)
            .clip(shape)
            .background(
                when {
                    focused -> ForgeCinematicColors.focus
                    primary -> ForgeCinematicColors.accent.copy(alpha = 0.20f)
                    selected -> ForgeCinematicColors.gold.copy(alpha = 0.14f)
                    else -> ForgeCinematicColors.restFill
                },
            )
            .then(
                if (primary && !focused) Modifier.border(1.dp, ForgeCinematicColors.accent.copy(alpha = 0.55f), shape)
                else Modifier,
            )
            .semantics { this.contentDescription = contentDescription }
            .focusProperties { canFocus = enabled }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (text == null) 0.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon always receives the current content colour; the text follows only when a label
        // is given.
        icon(foreground)
        if (text != null) {
            Text(
                text = text,
                style = ForgeCinematicType.label.copy(color = foreground, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

// Context menu for a live channel: the channel's own actions plus the collection action.
@Composable
private fun LiveChannelMenu(
    channel: LiveChannelRow,
    tuned: Boolean,
    nowMillis: Long,
    inputState: TvContextMenuInputState,
    onWatch: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRemoveRecentlyWatched: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Builds the menu's title, tags and subtitle from the per-minute model, turns each channel
    // action into a menu entry and adds the collection entry.
    val forgeColors = ForgeCinematicColors
    // Keyed to the minute, like the row and stage models.
    val model = remember(channel.name, channel.epg, nowMillis / 60_000L) {
        forgeLiveRowModel(row = channel, nowMillis = nowMillis)
    }
    val nowLine = model.epg?.let {
        stringResource(R.string.live_now_programme, it.now.title)
    }
    // Joins the number and the current-programme line; if both are missing, the result is an empty
    // string and takeIf turns it into null.
    val subtitle = listOfNotNull(
        channel.number?.let { stringResource(R.string.live_channel_number, it) },
        nowLine,
    ).joinToString(separator = "  ·  ").takeIf { it.isNotEmpty() }

    // forgeLiveMenuActions decides which actions apply to this channel and tuned state; each one
    // is mapped to a localised entry.
    val actions = forgeLiveMenuActions(
        channel = channel,
        tuned = tuned,
    ).map { action ->
        when (action) {
            // Watch and Fullscreen both call onWatch, and activate then decides what actually
            // happens.
            ForgeLiveMenuAction.Watch -> ForgeCinematicMenuAction(
                label = stringResource(R.string.live_action_watch),
                onClick = onWatch,
                icon = { tint -> ForgeGlyphExpand(tint) },
            )
            // Marks the entry with the playing status in the accent colour.
            ForgeLiveMenuAction.Fullscreen -> ForgeCinematicMenuAction(
                label = stringResource(R.string.live_action_fullscreen),
                onClick = onWatch,
                icon = { tint -> ForgeGlyphExpand(tint) },
                status = stringResource(R.string.live_badge_playing),
                statusColor = forgeColors.accent,
            )
            // The label and gold status follow the current favourite flag.
            ForgeLiveMenuAction.ToggleFavorite -> ForgeCinematicMenuAction(
                label = if (channel.isFavorite) {
                    stringResource(R.string.live_action_remove_favorite)
                } else {
                    stringResource(R.string.live_action_add_favorite)
                },
                onClick = onToggleFavorite,
                icon = { tint -> ForgeTvHeartIcon(filled = channel.isFavorite, tint = tint, iconSize = 18.dp) },
                status = if (channel.isFavorite) {
                    stringResource(R.string.catalog_badge_favorite)
                } else {
                    null
                },
                statusColor = forgeColors.gold,
            )
            // Calls onRemoveRecentlyWatched, which removes the channel and closes the menu.
            ForgeLiveMenuAction.RemoveRecent -> ForgeCinematicMenuAction(
                label = stringResource(R.string.live_action_remove_recent),
                onClick = onRemoveRecentlyWatched,
                icon = { tint -> ForgeTvCloseIcon(tint) },
            )
        }
    }

    // The collection entry is appended after the channel actions and dropped when null. Opening it
    // dismisses this menu.
    ForgeCinematicActionMenu(
        eyebrow = stringResource(R.string.live_actions_title),
        title = model.name.name,
        focusKey = channel.id,
        tags = model.name.quality,
        subtitle = subtitle,
        initialInputState = inputState,
        onDismiss = onDismiss,
        actions = actions + listOfNotNull(
            forgeCollectionMenuAction(
                ref = CollectionItemRef.live(channel.id),
                title = model.name.name,
                imageUrl = channel.logoUrl,
                onOpen = onDismiss,
            ),
        ),
    ) {
        // The menu header shows the channel logo at 76 x 48 dp.
        LiveLogo(
            url = channel.logoUrl,
            name = model.name.name,
            width = 76.dp,
            height = 48.dp,
        )
    }
}

// Makes a TV row clickable with the centre/enter keys and opens its context menu on a long press.
@Composable
fun Modifier.forgeTvRowPressable(
    onClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    longClickLabel: String,
): Modifier {
    // Tracks whether a centre press is down and whether it already became a long press.
    var pressState by remember { mutableStateOf(TvCenterPressState()) }
    // The remembered modifiers below are created once, so they call the latest callbacks through
    // these holders.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)

    // Moves the centre-key press through down, long press and release, firing the row's callbacks.
    fun dispatch(event: TvCenterPressEvent, releasedAfterTimeout: Boolean = false) {
        // A short tap goes Down then Up and clicks. A held key goes Down then LongDown on its
        // first repeat, which opens the menu, then Up without a click.
        when (event) {
            // A new press replaces any earlier state.
            TvCenterPressEvent.Down -> pressState = TvCenterPressState(pressed = true)
            // Only the first long press of a press counts; later repeats and the release check do
            // nothing.
            TvCenterPressEvent.LongDown -> if (!pressState.longPressTriggered) {
                pressState = TvCenterPressState(pressed = !releasedAfterTimeout, longPressTriggered = true)
                // Detected at the release, the key is already up, so the menu starts armed;
                // otherwise it waits for the origin key's release.
                currentOnLongClick(
                    if (releasedAfterTimeout) TvContextMenuInputState.Armed else TvContextMenuInputState.AwaitingOriginRelease,
                )
            }
            TvCenterPressEvent.Up -> {
                // A press that was never down on this row, or that turned into a long press, does
                // not click.
                if (pressState.pressed && !pressState.longPressTriggered) currentOnClick()
                pressState = TvCenterPressState()
            }
            // Any other key action resets the state without a click.
            TvCenterPressEvent.Cancel -> pressState = TvCenterPressState()
        }
    }

    // Losing focus mid-press clears the state, so a release on another row cannot click this one.
    val focusModifier = remember {
        Modifier.onFocusChanged { focus ->
            if (!focus.hasFocus) {
                pressState = TvCenterPressState()
            }
        }
    }
    // Accessibility long clicks open the menu armed, since no physical key is held.
    val semanticsModifier = remember(longClickLabel) {
        Modifier.semantics {
            onLongClick(label = longClickLabel) {
                currentOnLongClick(TvContextMenuInputState.Armed)
                true
            }
        }
    }
    // Takes over centre, Enter and numpad Enter on both down and up, so clickable never handles
    // those keys; clickable below still serves non-key clicks.
    val previewKeyModifier = remember {
        Modifier.onPreviewKeyEvent { event ->
            val nativeEvent = event.nativeKeyEvent
            // Other keys return false and pass on to focus navigation.
            if (nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
                nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_ENTER ||
                nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
            ) {
                when (nativeEvent.action) {
                    AndroidKeyEvent.ACTION_DOWN -> {
                        // A repeat count of 0 is the first down; any repeat means the key is held.
                        val action = if (nativeEvent.repeatCount == 0) {
                            TvCenterPressEvent.Down
                        } else {
                            TvCenterPressEvent.LongDown
                        }
                        dispatch(action)
                    }
                    AndroidKeyEvent.ACTION_UP -> {
                        // The press length is measured from the key's own timestamps.
                        val elapsed = nativeEvent.eventTime - nativeEvent.downTime
                        // Covers releases after the timeout that had no repeats. Example: if the
                        // timeout were 500 ms, a down at 1000 and an up at 1650 give 650, which is
                        // at least 500, so the menu opens armed.
                        if (elapsed >= ViewConfiguration.getLongPressTimeout()) {
                            dispatch(TvCenterPressEvent.LongDown, true)
                        }
                        // Runs after the timeout check, so a long press already recorded stops the
                        // click.
                        dispatch(TvCenterPressEvent.Up)
                    }
                    else -> {
                        dispatch(TvCenterPressEvent.Cancel)
                    }
                }
                // Every handled centre or Enter event is consumed.
                true
            } else {
                false
            }
        }
    }
    // Focus reset, semantics and key handling are added before clickable, so the preview handler
    // sees keys first.
    return this.then(focusModifier)
        .then(semanticsModifier)
        .then(previewKeyModifier)
        .clickable(role = Role.Button, onClick = onClick)
}

/**
 * Matches only key-down events, so key-ups with the same code return false.
 */
internal fun KeyEvent.isDpad(keyCode: Int): Boolean =
    nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN && nativeKeyEvent.keyCode == keyCode

/**
 * True for the first down event and for key-ups, whose repeat count is 0.
 */
internal fun KeyEvent.isInitial(): Boolean = nativeKeyEvent.repeatCount == 0

/**
 * Shows the current programme's time range, minutes left, title, progress and synopsis, plus the
 * next programme's start time and title when one exists.
 */
@Composable
private fun LiveProgramme(epg: ForgeLiveEpg, nowMillis: Long) {
    // A remembered formatter, applied to each start and stop time below.
    val clock = rememberForgeClock()
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(ForgeCinematicColors.live))
            Text(stringResource(R.string.live_now_time_range, clock(epg.now.startMillis), clock(epg.now.stopMillis)).uppercase(Locale.getDefault()), Modifier.weight(1f), maxLines = 1, style = ForgeCinematicType.eyebrow.copy(color = ForgeCinematicColors.live))
            // The minute count also selects the plural form of the label.
            val minutesLeft = forgeLiveMinutesLeft(epg.now.stopMillis, nowMillis)
            Text(pluralStringResource(R.plurals.live_minutes_left, minutesLeft, minutesLeft), maxLines = 1, style = ForgeCinematicType.caption)
        }
        Text(epg.now.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = ForgeCinematicType.titleM.copy(fontSize = 17.sp, lineHeight = 22.sp))
        ForgeCinematicProgressBar(epg.now.progress, color = ForgeCinematicColors.live, height = 3.dp)
        // The synopsis line is left out when the programme has none.
        epg.now.synopsis?.let { Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis, style = ForgeCinematicType.body.copy(fontSize = 13.sp, lineHeight = 18.sp)) }
        // The next-programme row appears only when the guide knows a following programme.
        epg.next?.let {
            Row(Modifier.padding(top = 3.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.live_next).uppercase(), maxLines = 1, style = ForgeCinematicType.eyebrow.copy(color = ForgeCinematicColors.text3))
                Text(clock(it.startMillis), maxLines = 1, style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1))
                Text(it.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = ForgeCinematicType.label)
            }
        }
    }
}

/**
 * Large stage logo. A success reports the URL for ambient colours, and a failure falls back to
 * initials.
 */
@Composable
private fun PanelLogo(
    url: String?,
    fallbackName: String,
    onInfo: (String) -> Unit,
) {
    // Keyed by URL, so a new logo is tried even after the previous one failed.
    var failed by remember(url) { mutableStateOf(false) }
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val currentOnInfo = rememberUpdatedState(onInfo)
    // Padding keeps the logo well inside the panel on all sides.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 40.dp, vertical = 30.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Both a missing URL and a failed load show initials instead.
        if (url != null && !failed) {
            // The 240 x 104 dp target in pixels is used for the request size, the cache key and
            // the fill check.
            val targetWidth = with(density) { 240.dp.roundToPx() }
            val targetHeight = with(density) { 104.dp.roundToPx() }
            // Keeps the bitmap out of hardware memory so its pixels can be read, and gives it a
            // memory cache key that includes the URL and both pixel sizes.
            val request = remember(url) {
                ImageRequest.Builder(context)
                    .data(url)
                    .size(Size(targetWidth, targetHeight))
                    .allowHardware(false)
                    .memoryCacheKey("live-panel:$url:$targetWidth:$targetHeight")
                    .build()
            }
            // Read during composition, so the content scale is decided from what is known before
            // this load.
            val cachedInfo = LivePanelAmbientCache.get(url)
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onSuccess = { success: AsyncImagePainter.State.Success ->
                    if (LivePanelAmbientCache.get(url) != null) {
                        currentOnInfo.value(url)
                    } else {
                        scope.launch { loadPanelLogoInfo(url, success, currentOnInfo) }
                    }
                },
                onError = { failed = true },
                contentScale = if (
                    cachedInfo != null &&
                    !forgeLogoFillsPlate(
                        cachedInfo.widthPx,
                        cachedInfo.heightPx,
                        targetWidth,
                        targetHeight,
                    )
                ) {
                    // A logo the cached info says would not fill the plate is not scaled up; Fit
                    // is used when it would, or when nothing is known yet.
                    ContentScale.Inside
                } else {
                    ContentScale.Fit
                },
            )
        } else {
            // Initials from the channel name at headline size replace the logo.
            Text(
                text = forgeLogoInitials(fallbackName),
                style = ForgeCinematicType.headline.copy(
                    fontSize = 34.sp,
                    lineHeight = 36.sp,
                ),
            )
        }
    }
}

/**
 * Loads a 32 x 32 copy of a logo only to learn its ambient info while the preview hides the panel
 * logo.
 */
@Composable
private fun LiveAmbientProbe(
    url: String,
    onInfo: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentOnInfo = rememberUpdatedState(onInfo)
    // Uses its own memory cache key, so the small probe bitmap does not collide with the panel's
    // entry for the same URL.
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .size(Size(32, 32))
            .allowHardware(false)
            .memoryCacheKey("live-probe:$url")
            .build()
    }
    // A 1 dp invisible image with transparent placeholder and error painters. On error it caches a
    // Square entry so LiveStage stops probing the URL, then reports the URL anyway.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier
            .size(1.dp)
            .alpha(0f),
        placeholder = ColorPainter(Color.Transparent),
        error = ColorPainter(Color.Transparent),
        onSuccess = { success ->
            scope.launch(block = LiveAmbientProbeTask(url, success, currentOnInfo))
        },
        onError = {
            LiveProbeAmbientCache.put(url, ForgeImageInfo(ForgeImageShape.Square, null))
            currentOnInfo.value(url)
        },
    )
}
