package com.melsazo.app

import android.text.format.DateFormat as AndroidDateFormat
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.GuideCategoryAvailability
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryFocusSession
import com.melsazo.app.shared.epg.GuideCategoryInitialFocus
import com.melsazo.app.shared.epg.GuideCategoryInitialTarget
import com.melsazo.app.shared.epg.GuideCategoryKind
import com.melsazo.app.shared.epg.GuideDirection
import com.melsazo.app.shared.epg.GuideFocusIntent
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusRegistry
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.GuideVerticalScrollIntent
import com.melsazo.app.shared.epg.GuideVerticalScrollPlanner
import com.melsazo.app.shared.epg.GuideVisibleRow
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.epg.LiveGuideFocusGraph
import com.melsazo.app.shared.epg.LiveGuideGeometry
import com.melsazo.app.shared.epg.LiveGuideRow
import com.melsazo.app.shared.epg.LiveGuideTimeAxis
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.presentation.live.allChannelsCategory
import com.melsazo.app.shared.presentation.live.favoritesCategory
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.recentlyWatchedCategory
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Width in dp for an empty guide cell; horizontalBoundsPx reveals Empty focus keys with the same
 * 220 dp figure, multiplied by the screen density.
 */
const val GuideEmptyCellWidthDp = 220f

/**
 * Full-screen guide for one Loaded state. `restoreSnapshot` is applied once and `saveSnapshot`
 * runs when the screen leaves composition. A null `openSearch` hides the search pill. The refresh
 * pill appears only when both `refreshGuide` and a configured `epgState` are given. The navigation
 * lambdas only request new data; this composable reacts to the next state it receives.
 */
@Composable
fun LiveGuideScreen(
    state: LiveGuideUiState,
    categories: List<LiveCategoryRow>,
    categoriesLoaded: Boolean,
    restoreSnapshot: GuideScrollSnapshot?,
    saveSnapshot: (GuideScrollSnapshot) -> Unit,
    back: () -> Unit,
    now: () -> Unit,
    previousPage: () -> Unit,
    nextPage: () -> Unit,
    backward: () -> Unit,
    forward: () -> Unit,
    selectCategory: (LiveCategoryId) -> Unit,
    play: (LiveChannelId) -> Unit,
    originalCategoryNames: () -> Map<LiveCategoryId, String>,
    openSearch: (() -> Unit)? = null,
    epgState: LiveEpgState? = null,
    refreshGuide: (() -> Unit)? = null,
) {
    // Any state other than Loaded becomes null. The effects below are still composed and each
    // returns early on null, and the body itself stops after the skeleton.
    val loaded = state as? LiveGuideUiState.Loaded
    // A null epgState hides refresh just as NOT_CONFIGURED does, even when a refreshGuide callback
    // is supplied.
    val refreshVisible = refreshGuide != null && epgState != null && epgState != LiveEpgState.NOT_CONFIGURED
    // Rows trimmed to the programmes that overlap the visible time window.
    val rows = remember(loaded) {
        // The overlap test is strict at both ends. With a window of 18:00–21:00, a 17:30–18:30
        // programme is kept, while 17:00–18:00 (ending exactly at the window start) and
        // 21:00–22:00 are dropped.
        loaded?.rows?.map { row ->
            row.copy(programmes = row.programmes.filter { programme ->
                programme.startMillis < loaded.visibleWindowEndMillis &&
                    programme.stopMillis > loaded.visibleWindowStartMillis
            })
        }.orEmpty()
    }
    // Two-level lookup from channel id to programme id to programme, built from the trimmed rows
    // rather than the visual rows. If a channel has duplicate programme ids, associateBy keeps the
    // last one.
    val programmesById = remember(rows) {
        rows.associate { row -> row.channelId to row.programmes.associateBy { it.id } }
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val categoryRequester = remember { FocusRequester() }
    val nowRequester = remember { FocusRequester() }
    val backRequester = remember { FocusRequester() }
    val searchRequester = remember { FocusRequester() }
    val refreshRequester = remember { FocusRequester() }
    val categoryListState = rememberLazyListState()
    val earlierRequester = remember { FocusRequester() }
    val laterRequester = remember { FocusRequester() }
    val previousRequester = remember { FocusRequester() }
    val nextRequester = remember { FocusRequester() }
    // Generation string for the focus state. It changes when the category, the page start or the
    // window start changes. It keys `focused`, `footerReturn` and several effects, and pending
    // dynamic focus is stamped with it. While nothing is loaded it reads "null:null:null".
    val requestersKey = "${loaded?.categoryId?.value}:${loaded?.pageStart}:${loaded?.visibleWindowStartMillis}"

    // Maps row, programme and empty-cell keys to the requesters of cells that are composed right
    // now. The version counter is handed to every row item, so registration changes re-run the
    // effect that waits for a dynamic target.
    val focusRegistry = remember { GuideFocusRegistry<FocusRequester>() }
    val focusRegistryVersion = remember { mutableIntStateOf(0) }
    // The node that last gained focus, written by focusMarkerModifier. It is recreated at
    // HeaderNow with the current time whenever requestersKey changes, so a new page or window
    // starts with a header node until a cell reports focus.
    val focused = remember(requestersKey) {
        mutableStateOf(
            GuideFocusNode(
                zone = GuideFocusZone.HeaderNow,
                referenceMillis = System.currentTimeMillis(),
            ),
        )
    }
    // Last grid cell (Channel, Programme or Empty zone) that held focus. It serves as the
    // spotlight fallback and is passed to LiveGuideFocusGraph.move as the node to return to. It is
    // reset with each requestersKey.
    val footerReturn = remember(requestersKey) { mutableStateOf<GuideFocusNode?>(null) }
    // A fresh screen queues focus on Now. When a snapshot exists, nothing is queued, so the
    // restore effect alone decides where focus lands. This state is not keyed, so a queued intent
    // survives page changes until it is applied.
    val pending = remember {
        mutableStateOf<GuideFocusIntent?>(
            if (restoreSnapshot == null) GuideFocusIntent.HeaderNow else null,
        )
    }
    // Set by scheduleVertical when the target requester was not registered one frame after
    // scrolling. It is cleared when the target appears or when its generation no longer matches.
    val pendingDynamicFocus = remember { mutableStateOf<PendingGuideFocus?>(null) }
    // Raised just before the Now, paging, category and edge-button actions hand off to their
    // callbacks. It is consumed by the requestersKey effect, which focuses the first row of the
    // new state.
    val resetToFirstRowAfterAcceptedLoad = remember { mutableStateOf(false) }
    // One job slot shared by scheduleVertical, animateTimelineTo and the Now pill. Every new
    // launch cancels the previous one first, so at most one scroll-and-focus or timeline animation
    // runs at a time.
    val guideMotionJob = remember { mutableStateOf<Job?>(null) }
    // Keeps the snapshot from being applied again after later page or window changes re-run the
    // restore effect.
    val restoreHandled = remember { mutableStateOf(false) }
    // While true, the selector is shown, onDpad leaves keys alone and the back handler below is
    // enabled. The counter is raised on each opening and becomes the selector's openGeneration.
    val categorySelectorOpen = remember { mutableStateOf(false) }
    val categorySelectorOpenRequest = remember { mutableIntStateOf(0) }
    val activeGuideCategoryId = loaded?.categoryId
    // Tags the three built-in category ids so guideCategoryLabel can substitute localized names.
    // Every other id is treated as a provider category that shows its own name.
    val displayCategories = remember(categories) {
        categories.map { row ->
            val kind = when (row.id) {
                allChannelsCategory -> GuideCategoryKind.AllChannels
                favoritesCategory -> GuideCategoryKind.Favorites
                recentlyWatchedCategory -> GuideCategoryKind.RecentlyWatched
                else -> GuideCategoryKind.Provider
            }
            GuideCategoryEntry(row.id, row.name, kind, row.channelCount)
        }
    }

    // Timeline geometry in dp: the viewport shows one third of the laid-out timeline,
    // with an edge inset on both sides for the earlier/later buttons.
    val timelineViewportWidth = (
        LocalConfiguration.current.screenWidthDp -
            GuideCinematicLayout.padHorizontal.value * 2f -
            GuideCinematicLayout.channelColumnWidth.value
        ).takeIf { it >= 360f } ?: 728f
    // Dp width reserved at each end of the timeline; the earlier and later edge buttons use the
    // same width.
    val timelineEdgeInset = 52f
    // For an 800 dp viewport the timeline is 2400 dp and the content is 2504 dp. Viewports
    // narrower than 360 dp fall back to 728 dp.
    val timelineWidth = 3f * timelineViewportWidth
    val timelineContentWidth = timelineEdgeInset * 2f + timelineWidth
    // A zero or negative window becomes 1 ms, so the division below cannot divide by zero.
    val windowMillis = loaded
        ?.let { (it.visibleWindowEndMillis - it.visibleWindowStartMillis).takeIf { millis -> millis > 0L } }
        ?: 1L
    // In dp per millisecond. A 3-hour window (10,800,000 ms) on a 2400 dp timeline gives about
    // 0.000222 dp/ms, so one hour spans 800 dp.
    val pixelsPerMillis = timelineWidth / windowMillis
    // The last argument is the time span that 4 dp covers: about 18,000 ms at 0.000222 dp/ms.
    // These rows feed the grid, focus lookups and horizontal reveal, while `rows` feeds the
    // spotlight and programmesById.
    val visibleRows = remember(rows, loaded?.visibleWindowStartMillis, loaded?.visibleWindowEndMillis, pixelsPerMillis) {
        loaded?.let { window ->
            rows.map { row ->
                row.copy(
                    programmes = guideVisualProgrammes(
                        row.programmes,
                        window.visibleWindowStartMillis,
                        window.visibleWindowEndMillis,
                        ceil(4f / pixelsPerMillis).toLong(),
                    ),
                )
            }
        } ?: emptyList()
    }
    // Dp per hour, used to place the axis marks; 800 dp in the 3-hour example.
    val hourWidth = pixelsPerMillis * 3_600_000f
    val density = LocalDensity.current
    val timelineViewportWidthPx = with(density) { timelineViewportWidth.dp.toPx() }
    val timelineContentWidthPx = with(density) { timelineContentWidth.dp.toPx() }
    val timelineEdgeInsetPx = with(density) { timelineEdgeInset.dp.toPx() }
    // Furthest the content can slide left, floored at zero. With 2504 dp of content and an 800 dp
    // viewport it is 1704 dp, converted to pixels.
    val horizontalMaxOffsetPx = (timelineContentWidthPx - timelineViewportWidthPx).coerceAtLeast(0f)
    // Starts at the saved offset clamped to the current range. It is recreated only when the
    // snapshot's offset value changes, not when the page or window changes.
    val horizontalOffset = remember(restoreSnapshot?.horizontalOffsetPx) {
        Animatable((restoreSnapshot?.horizontalOffsetPx ?: 0).toFloat().coerceIn(0f, horizontalMaxOffsetPx))
    }
    // Derived states read the offset on each frame. The 1 px margin keeps a button visible only
    // while there is real room to scroll, or while more time can be loaded in that direction.
    val showEarlier = remember(loaded?.hasEarlierTime, horizontalMaxOffsetPx) {
        derivedStateOf { horizontalOffset.value > 1f || loaded?.hasEarlierTime == true }
    }
    val showLater = remember(loaded?.hasLaterTime, horizontalMaxOffsetPx) {
        derivedStateOf { horizontalOffset.value < horizontalMaxOffsetPx - 1f || loaded?.hasLaterTime == true }
    }
    // Offset to apply once the next window has loaded. shiftTime and the Now pill write it, and
    // the requestersKey effect clamps it to the new range and clears it.
    val pendingWindowHorizontalOffsetPx = remember { mutableStateOf<Float?>(null) }
    val context = LocalContext.current
    // Time labels follow the device 12/24-hour setting. Day labels use a locale-best
    // weekday-and-day pattern, read once when this screen is first composed.
    val timeFormat = remember(context) { AndroidDateFormat.getTimeFormat(context) }
    val dayFormat = remember {
        val locale = Locale.getDefault()
        SimpleDateFormat(AndroidDateFormat.getBestDateTimePattern(locale, "EEEd"), locale)
    }
    // Midnight marks get a day label instead of a time, so the axis shows where the date changes.
    val halfHourMarks = loaded?.let {
        LiveGuideTimeAxis.halfHourMarks(it.visibleWindowStartMillis, it.visibleWindowEndMillis)
    } ?: emptyList()
    val markLabels = remember(halfHourMarks, timeFormat) {
        halfHourMarks.map { mark ->
            if (guideMarkIsMidnight(mark)) dayFormat.format(Date(mark)) else timeFormat.format(Date(mark))
        }
    }
    val dateLine = remember(loaded?.visibleWindowStartMillis, loaded?.visibleWindowEndMillis) {
        loaded?.let { GuideDateFormatter.dateLine(it.visibleWindowStartMillis, it.visibleWindowEndMillis) }
    }
    // Reset when the window moves. The effect below refreshes it once a minute, which moves the
    // now line, the clock text and the spotlight.
    val guideClockMillis = remember(loaded?.visibleWindowStartMillis, loaded?.visibleWindowEndMillis) {
        mutableLongStateOf(System.currentTimeMillis())
    }
    LaunchedEffect(loaded?.visibleWindowStartMillis, loaded?.visibleWindowEndMillis) {
        while (isActive) {
            guideClockMillis.longValue = System.currentTimeMillis()
            delay(60_000)
        }
    }
    // Keyed on Unit, so it fires only when the screen leaves composition. It stops any running
    // scroll or animation, then stores the list's first visible item and offset, the rounded
    // horizontal offset and the focus node.
    DisposableEffect(Unit) {
        onDispose {
            guideMotionJob.value?.cancel()
            saveSnapshot(
                GuideScrollSnapshot(
                    index = listState.firstVisibleItemIndex,
                    offset = listState.firstVisibleItemScrollOffset,
                    horizontalOffsetPx = horizontalOffset.value.roundToInt(),
                    focus = focused.value,
                ),
            )
        }
    }

    // Applies a queued focus intent once the requesters for the current page exist.
    val pendingIntent = pending.value
    LaunchedEffect(requestersKey, pendingIntent) {
        // An intent queued before any data stays in `pending`, and this effect re-runs when
        // requestersKey changes on the first load.
        if (loaded == null) return@LaunchedEffect
        val intent = pending.value ?: return@LaunchedEffect
        // Clearing `pending` restarts this effect. scheduleVertical launches on the screen's
        // coroutine scope rather than this effect's, so that restart does not cancel the scroll
        // and focus it just started.
        pending.value = null
        // Only intents tied to a channel row can trigger a vertical scroll; header and page
        // intents resolve to no channel.
        val channelId = when (intent) {
            is GuideFocusIntent.Channel -> intent.channelId
            is GuideFocusIntent.Earlier -> intent.channelId
            is GuideFocusIntent.Programme -> intent.channelId
            is GuideFocusIntent.Empty -> intent.channelId
            is GuideFocusIntent.Later -> intent.channelId
            else -> null
        }
        // A channel missing from the visible rows gives a null index, and no vertical scroll is
        // planned.
        val rowIndex = channelId?.let { id ->
            visibleRows.indexOfFirst { it.channelId == id }.takeIf { it >= 0 }
        }
        val layoutInfo = listState.layoutInfo
        // The planner gets the index, offset and size of each laid-out row plus the viewport
        // bounds. A null plan is treated as None.
        val scrollIntent = if (rowIndex != null) {
            GuideVerticalScrollPlanner.forFocus(
                rowIndex,
                layoutInfo.visibleItemsInfo.map { GuideVisibleRow(it.index, it.offset, it.size) },
                layoutInfo.viewportStartOffset,
                layoutInfo.viewportEndOffset,
            ) ?: GuideVerticalScrollIntent.None
        } else {
            GuideVerticalScrollIntent.None
        }
        // For each intent, at most one of the two targets is non-null. Channel, Programme and
        // Empty yield a registry key. Header, edge and page intents yield one of the screen's
        // fixed requesters, and Earlier and Later carry a channel but still use their button
        // requesters.
        scheduleVertical(
            scope, guideMotionJob, listState, focusRegistry, requestersKey, horizontalOffset,
            timelineViewportWidthPx, horizontalMaxOffsetPx, timelineEdgeInsetPx, loaded, visibleRows,
            timelineEdgeInset, pixelsPerMillis, density, pendingDynamicFocus, scrollIntent,
            intent.focusKey(),
            intent.fixedRequester(
                categoryRequester, nowRequester, searchRequester, backRequester, refreshRequester,
                earlierRequester, laterRequester, previousRequester, nextRequester,
            ),
        )
    }

    // Waits until a dynamic target (row or programme) has registered its requester.
    LaunchedEffect(pendingDynamicFocus.value, focusRegistryVersion.intValue, requestersKey) {
        // Re-runs whenever a cell registers or unregisters, so a parked target is picked up as
        // soon as its row is composed.
        val focus = pendingDynamicFocus.value ?: return@LaunchedEffect
        // A target parked under an older page or window is dropped instead of being focused in the
        // new layout.
        if (focus.generation != requestersKey) {
            pendingDynamicFocus.value = null
            return@LaunchedEffect
        }
        // The target is cleared before rescheduling. With a None scroll the schedule only reveals
        // the target horizontally and focuses it, and if the requester disappears again in the
        // meantime it is parked once more.
        if (focusRegistry.find(focus.key) != null) {
            pendingDynamicFocus.value = null
            scheduleVertical(
                scope, guideMotionJob, listState, focusRegistry, requestersKey, horizontalOffset,
                timelineViewportWidthPx, horizontalMaxOffsetPx, timelineEdgeInsetPx, loaded, visibleRows,
                timelineEdgeInset, pixelsPerMillis, density, pendingDynamicFocus,
                GuideVerticalScrollIntent.None, focus.key,
            )
        }
    }

    // Runs once for every new page, window or category, after the state that the actions below
    // asked for has arrived.
    LaunchedEffect(requestersKey) {
        // Clamped against the new range, because the content width can change with the viewport.
        pendingWindowHorizontalOffsetPx.value?.let { offset ->
            horizontalOffset.snapTo(offset.coerceIn(0f, horizontalMaxOffsetPx))
            pendingWindowHorizontalOffsetPx.value = null
        }
        if (resetToFirstRowAfterAcceptedLoad.value) {
            // Focus goes to the first row's channel cell, or to the category pill when the new
            // state has no rows, after the list is reset to the top.
            val channel = visibleRows.firstOrNull()?.let { GuideFocusKey.Channel(it.channelId) }
            scheduleVertical(
                scope, guideMotionJob, listState, focusRegistry, requestersKey, horizontalOffset,
                timelineViewportWidthPx, horizontalMaxOffsetPx, timelineEdgeInsetPx, loaded, visibleRows,
                timelineEdgeInset, pixelsPerMillis, density, pendingDynamicFocus,
                GuideVerticalScrollIntent.ResetToTop, channel, if (channel == null) categoryRequester else null,
            )
            resetToFirstRowAfterAcceptedLoad.value = false
        }
    }

    // Holds the category from the previous run, to detect a switch away from a category that has
    // since disappeared from the list.
    val previousGuideCategory = remember { mutableStateOf(activeGuideCategoryId) }
    LaunchedEffect(activeGuideCategoryId, visibleRows) {
        val active = activeGuideCategoryId ?: return@LaunchedEffect
        val previous = previousGuideCategory.value
        // Updated before the selector check, so changes that happen while the selector is open are
        // not compared again later.
        previousGuideCategory.value = active
        // While the selector is open, its close and select handlers decide where focus goes.
        if (categorySelectorOpen.value) return@LaunchedEffect
        // The previously shown category is no longer offered.
        val previousCategoryGone = previous != null && previous != active &&
            displayCategories.none { it.id == previous }
        val focusedChannelId = focused.value.channelId
        // If the old category still exists, focus moves only when a channel cell was focused and
        // that channel is no longer among the visible rows. For example, focus on channel X
        // followed by a switch to a category without X sends focus to the category pill. Header
        // focus (no channel) is left alone.
        if (!previousCategoryGone) {
            if (focusedChannelId == null) return@LaunchedEffect
            if (visibleRows.any { it.channelId == focusedChannelId }) return@LaunchedEffect
        }
        queueFocusIntent(openSearch, refreshVisible, focused, pending, GuideFocusIntent.HeaderCategory)
    }

    LaunchedEffect(requestersKey, restoreSnapshot) {
        if (loaded == null) return@LaunchedEffect
        val snapshot = restoreSnapshot ?: return@LaunchedEffect
        // Set before scheduling, so later runs of this effect (for example after paging) return
        // here.
        if (restoreHandled.value) return@LaunchedEffect
        restoreHandled.value = true
        val focus = snapshot.focus
        // Each grid zone needs its ids, or it falls back to Now. Search and refresh fall back to
        // Now when unavailable. Back, Category, edge and page zones all restore to Now.
        val intent = when (focus.zone) {
            GuideFocusZone.Channel -> focus.channelId?.let { GuideFocusIntent.Channel(it) }
            GuideFocusZone.Programme -> {
                val channelId = focus.channelId
                val programmeId = focus.programmeId
                if (channelId != null && programmeId != null) {
                    GuideFocusIntent.Programme(channelId, programmeId, focus.referenceMillis)
                } else {
                    null
                }
            }
            GuideFocusZone.Empty -> focus.channelId?.let { GuideFocusIntent.Empty(it, focus.referenceMillis) }
            GuideFocusZone.HeaderSearch ->
                if (openSearch != null) GuideFocusIntent.HeaderSearch else GuideFocusIntent.HeaderNow
            GuideFocusZone.HeaderRefresh ->
                if (refreshVisible) GuideFocusIntent.HeaderRefresh else GuideFocusIntent.HeaderNow
            else -> GuideFocusIntent.HeaderNow
        } ?: GuideFocusIntent.HeaderNow
        val key = intent.focusKey()
        // The Restore intent scrolls the list straight to the saved first item and offset, then
        // the key or fixed requester is focused.
        scheduleVertical(
            scope, guideMotionJob, listState, focusRegistry, requestersKey, horizontalOffset,
            timelineViewportWidthPx, horizontalMaxOffsetPx, timelineEdgeInsetPx, loaded, visibleRows,
            timelineEdgeInset, pixelsPerMillis, density, pendingDynamicFocus,
            GuideVerticalScrollIntent.Restore(snapshot.index, snapshot.offset),
            key,
            if (key == null) {
                // Reached only for header intents. The Now requester is the last fallback so that
                // some focus target is always requested.
                intent.fixedRequester(
                    categoryRequester, nowRequester, searchRequester, backRequester, refreshRequester,
                    earlierRequester, laterRequester, previousRequester, nextRequester,
                ) ?: nowRequester
            } else {
                null
            },
        )
    }

    // Back closes the open selector and returns focus to the category pill instead of leaving the
    // guide.
    BackHandler(enabled = categorySelectorOpen.value) {
        categorySelectorOpen.value = false
        queueFocusIntent(openSearch, refreshVisible, focused, pending, GuideFocusIntent.HeaderCategory)
    }

    // Before data arrives, only a delayed skeleton with a back action is shown.
    if (loaded == null) {
        ForgeDelayedReveal {
            ForgeSkeleton(
                ForgeSkeletonSurface.Timeline,
                guideState = ForgeGuideLoadState.Initial,
                onBack = back,
            )
        }
        return
    }

    val colors = ForgeCinematicColors
    val allLabel = stringResource(R.string.live_category_all)
    val favoritesLabel = stringResource(R.string.nav_favorites)
    val recentLabel = stringResource(R.string.live_category_recent)
    // When the active category is missing from the list (for example while categories load), a
    // generic fallback label is shown.
    val activeCategoryLabel = displayCategories.firstOrNull { it.id == activeGuideCategoryId }
        ?.let { guideCategoryLabel(it, allLabel, favoritesLabel, recentLabel) }
        ?: stringResource(R.string.guide_category_fallback)
    // Channel of the focused grid cell, if focus is inside the grid.
    val focusedGridChannelId = focused.value.channelId?.takeIf {
        focused.value.zone == GuideFocusZone.Channel ||
            focused.value.zone == GuideFocusZone.Programme ||
            focused.value.zone == GuideFocusZone.Empty ||
            focused.value.zone == GuideFocusZone.Earlier ||
            focused.value.zone == GuideFocusZone.Later
    }
    // The spotlight falls back to the last focused grid cell and then to the first row's channel.
    // It is recomputed on each minute tick so its status and progress keep up with the clock.
    val spotlight = remember(focused.value, footerReturn.value, rows, guideClockMillis.longValue) {
        val fallback = footerReturn.value ?: visibleRows.firstOrNull()?.let { row ->
            GuideFocusNode(
                zone = GuideFocusZone.Channel,
                channelId = row.channelId,
                referenceMillis = guideClockMillis.longValue,
            )
        }
        guideSpotlight(focused.value, fallback, rows, guideClockMillis.longValue)
    }
    // True when any visible row has a channel number; every row item receives the same flag.
    val hasChannelNumbers = remember(visibleRows) { visibleRows.any { it.channelNumber != null } }
    // A null fraction leaves out all three now-line elements. Otherwise x is in dp from the
    // content start: halfway through a 2400 dp timeline gives 52 + 1200 = 1252 dp.
    val nowLineX = guideNowLineFraction(
        guideClockMillis.longValue,
        loaded.visibleWindowStartMillis,
        loaded.visibleWindowEndMillis,
    )?.let { timelineEdgeInset + it * timelineWidth }

    // Preview key handling lets the guide see keys before the focused child does. A true result
    // from onDpad consumes the key, so arrow movement only happens through the queued focus intent
    // and not through the default focus search.
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(0f to colors.bg, 1f to colors.bg0))
            .padding(
                start = GuideCinematicLayout.padHorizontal,
                top = GuideCinematicLayout.padTop,
                end = GuideCinematicLayout.padHorizontal,
                bottom = GuideCinematicLayout.padBottom,
            )
            .onPreviewKeyEvent { event ->
                onDpad(
                    loaded, visibleRows, refreshVisible, categorySelectorOpen, previousPage, nextPage,
                    focusRegistry, focused, horizontalOffset, timelineViewportWidthPx, horizontalMaxOffsetPx,
                    backward, forward, scope, guideMotionJob, pendingWindowHorizontalOffsetPx,
                    resetToFirstRowAfterAcceptedLoad, footerReturn, openSearch, pending, event.nativeKeyEvent,
                )
            },
    ) {
        // Header: title block in the channel column, spotlight filling the middle, action pills
        // and status line on the right.
        Row(Modifier.fillMaxWidth().height(88.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(
                Modifier.width(GuideCinematicLayout.channelColumnWidth).padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Text(
                    stringResource(R.string.nav_live_tv).uppercase(Locale.ROOT),
                    style = ForgeCinematicType.eyebrow.copy(fontSize = 11.sp, lineHeight = 14.sp),
                    maxLines = 1,
                )
                Text(
                    stringResource(R.string.guide_title),
                    style = ForgeCinematicType.headline.copy(fontSize = 26.sp, lineHeight = 28.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                dateLine?.let {
                    Text(
                        it,
                        style = ForgeCinematicType.caption.copy(color = colors.text2, fontSize = 11.sp, lineHeight = 14.sp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            GuideSpotlightPanel(spotlight, timeFormat, Modifier.weight(1f).fillMaxHeight())
            Column(
                Modifier.padding(start = 10.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.End,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Raising the counter before opening gives the selector a new generation,
                    // which resets its query, focused row and initial-focus flags.
                    ForgeGuidePill(
                        stringResource(R.string.guide_category, activeCategoryLabel),
                        {
                            categorySelectorOpenRequest.intValue += 1
                            categorySelectorOpen.value = true
                        },
                        Modifier
                            .widthIn(max = 150.dp)
                            .focusRequester(categoryRequester)
                            .then(
                                focusMarkerModifier(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.HeaderCategory,
                                        referenceMillis = guideClockMillis.longValue,
                                    ),
                                ),
                            ),
                    )
                    ForgeGuidePill(
                        stringResource(R.string.guide_now),
                        {
                            // The offset snaps to zero at once and is also queued as the pending
                            // offset, so the reloaded window starts at its left edge too. The flag
                            // then moves focus to the first row once the new state arrives.
                            guideMotionJob.value?.cancel()
                            guideMotionJob.value = scope.launch { horizontalOffset.snapTo(0f) }
                            pendingWindowHorizontalOffsetPx.value = 0f
                            resetToFirstRowAfterAcceptedLoad.value = true
                            now()
                        },
                        Modifier
                            .focusRequester(nowRequester)
                            .then(
                                focusMarkerModifier(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.HeaderNow,
                                        referenceMillis = guideClockMillis.longValue,
                                    ),
                                ),
                            ),
                        emphasis = true,
                        leading = { tint -> Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = tint) },
                    )
                    // The search pill exists only with a callback; queueFocusIntent redirects
                    // search intents when it is absent.
                    if (openSearch != null) {
                        ForgeGuidePill(
                            stringResource(R.string.epg_search_open),
                            openSearch,
                            Modifier
                                .focusRequester(searchRequester)
                                .then(
                                    focusMarkerModifier(
                                        focused,
                                        footerReturn,
                                        GuideFocusNode(
                                            zone = GuideFocusZone.HeaderSearch,
                                            referenceMillis = guideClockMillis.longValue,
                                        ),
                                    ),
                                ),
                            leading = { tint -> Icon(Icons.Filled.Search, contentDescription = null, tint = tint) },
                        )
                    }
                    ForgeGuidePill(
                        stringResource(R.string.action_back),
                        back,
                        Modifier
                            .focusRequester(backRequester)
                            .then(
                                focusMarkerModifier(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.HeaderBack,
                                        referenceMillis = guideClockMillis.longValue,
                                    ),
                                ),
                            ),
                        leading = { tint -> Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = tint) },
                    )
                    // The click lambda is remembered per callback, so the pill gets a stable
                    // lambda between recompositions.
                    if (refreshVisible) {
                        ForgeGuidePill(
                            stringResource(R.string.guide_refresh),
                            remember(refreshGuide) { { refreshGuide?.invoke() } },
                            Modifier
                                .focusRequester(refreshRequester)
                                .then(
                                    focusMarkerModifier(
                                        focused,
                                        footerReturn,
                                        GuideFocusNode(
                                            zone = GuideFocusZone.HeaderRefresh,
                                            referenceMillis = guideClockMillis.longValue,
                                        ),
                                    ),
                                ),
                            leading = { tint -> Icon(Icons.Filled.Refresh, contentDescription = null, tint = tint) },
                        )
                    }
                }
                GuideStatusLine(loaded, epgState)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The full error panel replaces the grid only when there are no rows at all. With rows
        // present, the error shows in the status line instead. Retry reuses the Now action.
        if (loaded.error != null && loaded.rows.isEmpty()) {
            ForgeLoadStatePanel(
                ForgeLoadState.Error(ForgeRecoverableErrorKind.Provider),
                Modifier.weight(1f).fillMaxWidth(),
                onRetry = now,
                title = stringResource(R.string.guide_unavailable_title),
                message = stringResource(R.string.guide_unavailable_message),
            )
        } else {
            // Time axis: live clock in the channel column, and to its right the marks strip,
            // clipped to the viewport and shifted with the same horizontal offset as the rows.
            Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.width(GuideCinematicLayout.channelColumnWidth).padding(start = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(colors.live))
                    // Re-formatted only when the minute tick or the format changes.
                    val clockText = remember(guideClockMillis.longValue, timeFormat) {
                        timeFormat.format(Date(guideClockMillis.longValue))
                    }
                    Text(
                        clockText,
                        style = ForgeCinematicType.label.copy(
                            color = colors.live,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        maxLines = 1,
                    )
                }
                Box(Modifier.width(timelineViewportWidth.dp).fillMaxHeight().clipToBounds()) {
                    // The unbounded wrapContentWidth lets this box be wider than the clip box. The
                    // lambda form of offset reads the animated value during placement, so
                    // scrolling moves it without recomposing the marks.
                    Box(
                        Modifier
                            .wrapContentWidth(Alignment.Start, unbounded = true)
                            .width(timelineContentWidth.dp)
                            .fillMaxHeight()
                            .offset { IntOffset(-horizontalOffset.value.roundToInt(), 0) },
                    ) {
                        // Shades the already elapsed part of the window, from the content start up
                        // to the now line.
                        nowLineX?.let { x ->
                            Box(
                                Modifier
                                    .width(x.dp)
                                    .fillMaxHeight()
                                    .padding(vertical = 3.dp)
                                    .background(colors.restFillSubtle),
                            )
                        }
                        halfHourMarks.forEachIndexed { index, mark ->
                            val x = timelineEdgeInset + (mark - loaded.visibleWindowStartMillis) / 3_600_000f * hourWidth
                            // Hour marks are decided in the default time zone from the calendar
                            // minute, so zones with half-hour offsets still mark their local
                            // hours.
                            val isHour = remember(mark) {
                                val calendar = Calendar.getInstance()
                                calendar.timeInMillis = mark
                                calendar.get(Calendar.MINUTE) == 0
                            }
                            val isMidnight = remember(mark) { guideMarkIsMidnight(mark) }
                            Box(
                                Modifier
                                    .offset(x = x.dp)
                                    .width(1.dp)
                                    .height(if (isHour) 9.dp else 5.dp)
                                    .align(Alignment.BottomStart)
                                    .background(
                                        if (isMidnight) colors.accent
                                        else if (isHour) colors.lineStrong
                                        else colors.line,
                                    ),
                            )
                            // A label starts 5 dp after its tick. The clamp keeps the 60 dp label
                            // inside the trailing inset: with 2504 dp of content the furthest
                            // start is 2504 - 52 - 61 = 2391 dp.
                            Text(
                                markLabels[index],
                                modifier = Modifier
                                    .offset(x = (x + 5f).coerceAtMost(timelineContentWidth - timelineEdgeInset - 61f).dp)
                                    .width(60.dp)
                                    .align(Alignment.CenterStart),
                                style = ForgeCinematicType.caption.copy(
                                    color = if (isMidnight) colors.accent else if (isHour) colors.text1 else colors.text3,
                                    fontSize = if (isHour) 11.sp else 10.sp,
                                    fontWeight = if (isHour) FontWeight.SemiBold else FontWeight.Normal,
                                ),
                                maxLines = 1,
                            )
                        }
                        // A 2 dp line centered on x, drawn after the labels so it sits on top of
                        // them.
                        nowLineX?.let { x ->
                            Box(
                                Modifier
                                    .offset(x = (x - 1f).dp)
                                    .width(2.dp)
                                    .fillMaxHeight()
                                    .background(colors.live),
                            )
                        }
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.line))
            if (visibleRows.isEmpty()) {
                Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        stringResource(R.string.live_empty_category),
                        style = ForgeCinematicType.body.copy(color = colors.text3),
                    )
                }
            }
            if (visibleRows.isNotEmpty()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(top = 3.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // Keys use the channel id value, so item state and scroll anchoring follow
                        // the channel and not its position. LiveGuideRowItem returns an item-scope
                        // lambda that is called at once with this scope and index.
                        items(visibleRows.size, key = { visibleRows[it].channelId.value }) { index ->
                            LiveGuideRowItem(
                                visibleRows, focusRegistry, focusedGridChannelId, colors, focusRegistryVersion,
                                hasChannelNumbers, play, timelineViewportWidth, focused, footerReturn,
                                timelineContentWidth, horizontalOffset, halfHourMarks, timelineEdgeInset,
                                timelineWidth, loaded, hourWidth, programmesById, pixelsPerMillis, timeFormat,
                                density, timelineEdgeInsetPx, timelineViewportWidthPx, guideClockMillis,
                            )(this, index)
                        }
                    }
                    // A now line overlaying all rows. The box starts after the channel column and
                    // is clipped to the timeline viewport. The dp position is converted to pixels
                    // and the scroll offset subtracted during placement, so it tracks horizontal
                    // scrolling.
                    Box(
                        Modifier
                            .width(timelineViewportWidth.dp)
                            .fillMaxHeight()
                            .align(Alignment.TopStart)
                            .offset(x = GuideCinematicLayout.channelColumnWidth)
                            .clipToBounds(),
                    ) {
                        nowLineX?.let { x ->
                            val nowLinePx = with(density) { (x - 1f).dp.toPx() }
                            Box(
                                Modifier
                                    .width(2.dp)
                                    .fillMaxHeight()
                                    .offset { IntOffset((nowLinePx - horizontalOffset.value).roundToInt(), 0) }
                                    .background(colors.live.copy(alpha = 0.9f)),
                            )
                        }
                    }
                    // Left edge button over the start of the timeline. Clicking passes
                    // fromChannelRow false, so a window shift always loads and moves focus to the
                    // first row afterwards. Its node copies the focused channel and time as they
                    // were at composition.
                    ForgeGuideEdgeButton(
                        GuideEdgeDirection.Earlier,
                        showEarlier.value,
                        {
                            shiftTime(
                                horizontalOffset, timelineViewportWidthPx, horizontalMaxOffsetPx, loaded,
                                backward, forward, scope, guideMotionJob, pendingWindowHorizontalOffsetPx,
                                resetToFirstRowAfterAcceptedLoad, GuideEdgeDirection.Earlier, false,
                            )
                        },
                        Modifier
                            .width(timelineEdgeInset.dp)
                            .fillMaxHeight()
                            .align(Alignment.CenterStart)
                            .offset(x = GuideCinematicLayout.channelColumnWidth)
                            .focusRequester(earlierRequester)
                            .then(
                                focusMarkerModifier(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.Earlier,
                                        channelId = focused.value.channelId,
                                        referenceMillis = focused.value.referenceMillis,
                                    ),
                                ),
                            ),
                    )
                    // Right edge button, anchored to the box's end; otherwise it mirrors the
                    // earlier button.
                    ForgeGuideEdgeButton(
                        GuideEdgeDirection.Later,
                        showLater.value,
                        {
                            shiftTime(
                                horizontalOffset, timelineViewportWidthPx, horizontalMaxOffsetPx, loaded,
                                backward, forward, scope, guideMotionJob, pendingWindowHorizontalOffsetPx,
                                resetToFirstRowAfterAcceptedLoad, GuideEdgeDirection.Later, false,
                            )
                        },
                        Modifier
                            .width(timelineEdgeInset.dp)
                            .fillMaxHeight()
                            .align(Alignment.CenterEnd)
                            .focusRequester(laterRequester)
                            .then(
                                focusMarkerModifier(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.Later,
                                        channelId = focused.value.channelId,
                                        referenceMillis = focused.value.referenceMillis,
                                    ),
                                ),
                            ),
                    )
                }
            }
            if (visibleRows.isNotEmpty()) {
                Row(
                    Modifier.fillMaxWidth().height(30.dp).padding(top = 3.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled on the first page. When pressed, the flag is raised so the new
                    // page's first row gets focus after the load.
                    ForgeGuidePill(
                        stringResource(R.string.guide_previous_page),
                        {
                            resetToFirstRowAfterAcceptedLoad.value = true
                            previousPage()
                        },
                        Modifier
                            .height(26.dp)
                            .focusRequester(previousRequester)
                            .then(
                                focusMarkerModifier(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.PreviousPage,
                                        referenceMillis = focused.value.referenceMillis,
                                    ),
                                ),
                            ),
                        enabled = loaded.hasPreviousPage,
                        leading = { tint -> Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null, tint = tint) },
                    )
                    // Shown as one-based bounds: with pageStart 20, 10 rows and 135 channels the
                    // arguments are 21, 30 and 135.
                    Text(
                        stringResource(
                            R.string.guide_channels_range,
                            loaded.pageStart + 1,
                            loaded.pageStart + loaded.rows.size,
                            loaded.totalChannels,
                        ),
                        style = ForgeCinematicType.label.copy(color = colors.text2, fontSize = 12.sp),
                        maxLines = 1,
                    )
                    ForgeGuidePill(
                        stringResource(R.string.guide_next_page),
                        {
                            resetToFirstRowAfterAcceptedLoad.value = true
                            nextPage()
                        },
                        Modifier
                            .height(26.dp)
                            .focusRequester(nextRequester)
                            .then(
                                focusMarkerModifier(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.NextPage,
                                        referenceMillis = focused.value.referenceMillis,
                                    ),
                                ),
                            ),
                        enabled = loaded.hasNextPage,
                        leading = { tint -> Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = tint) },
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        stringResource(R.string.guide_hint_time) + "   \u00b7   " + stringResource(R.string.guide_hint_page),
                        style = ForgeCinematicType.caption.copy(color = colors.text3, fontSize = 11.sp),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }

    // The selector exists only while open, so its local registry and focus session start afresh
    // for each opening.
    if (categorySelectorOpen.value) {
        // Original names are fetched once per category list and are used by the filter alongside
        // the display labels.
        val originalNames = remember(displayCategories) { originalCategoryNames() }
        // Categories count as loading until a Loaded state names an active category and the
        // category list reports loaded. Only then does an empty list mean "no categories".
        val availability = if (activeGuideCategoryId != null && categoriesLoaded) {
            if (displayCategories.isEmpty()) {
                GuideCategoryAvailability.CategoriesEmpty
            } else {
                GuideCategoryAvailability.CategoriesAvailable
            }
        } else {
            GuideCategoryAvailability.LoadingCategories
        }
        GuideCategorySelector(
            categorySelectorOpenRequest.intValue,
            displayCategories,
            originalNames,
            availability,
            activeGuideCategoryId,
            categoryListState,
            {
                // Dismissing without a choice sends focus back to the category pill.
                categorySelectorOpen.value = false
                queueFocusIntent(openSearch, refreshVisible, focused, pending, GuideFocusIntent.HeaderCategory)
            },
            { categoryId ->
                categorySelectorOpen.value = false
                // Picking the category already shown just closes and refocuses the pill, with no
                // reload. Any other choice raises the first-row flag before asking for the new
                // category.
                if (categoryId == activeGuideCategoryId) {
                    queueFocusIntent(openSearch, refreshVisible, focused, pending, GuideFocusIntent.HeaderCategory)
                } else {
                    resetToFirstRowAfterAcceptedLoad.value = true
                    selectCategory(categoryId)
                }
            },
        )
    }
}

internal fun readIntState(state: MutableIntState): Int = state.intValue

internal fun readFocusNode(state: MutableState<GuideFocusNode>): GuideFocusNode = state.value

private fun readCurrentFocusNode(state: MutableState<GuideFocusNode>): GuideFocusNode = state.value

private fun readFocusIntent(state: MutableState<GuideFocusIntent>): GuideFocusIntent = state.value

private fun readPendingFocus(state: MutableState<PendingGuideFocus>): PendingGuideFocus = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readJob(state: MutableState<Job?>): Job? = state.value

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

private fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>): Boolean = state.value

internal fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntValue(state: MutableIntState): Int = state.intValue

private fun readFloat(state: MutableState<Float?>): Float? = state.value

internal fun readLongValue(state: MutableLongState): Long = state.longValue

/**
 * Whenever the modified element gains focus, its node becomes the current focus. Only grid zones
 * are also kept as the marker that later returns focus to the grid. Losing focus clears neither
 * state, and the node is the one captured at composition.
 */
internal fun focusMarkerModifier(
    currentFocusNode: MutableState<GuideFocusNode>,
    markerFocusNode: MutableState<GuideFocusNode?>,
    node: GuideFocusNode,
) =
    Modifier.onFocusChanged {
        if (it.isFocused) {
            currentFocusNode.value = node
            if (node.zone == GuideFocusZone.Channel || node.zone == GuideFocusZone.Programme || node.zone == GuideFocusZone.Empty) {
                markerFocusNode.value = node
            }
        }
    }

internal fun queueFocusIntent(
    onSearch: (() -> Unit)?,
    canRefresh: Boolean,
    currentFocusNode: MutableState<GuideFocusNode>,
    focusIntent: MutableState<GuideFocusIntent?>,
    intent: GuideFocusIntent,
) {
    // None leaves any intent that is already queued in place.
    if (intent is GuideFocusIntent.None) return
    // Unavailable header actions fall back to a neighbouring header button.
    val queued = when {
        // Without search, Back is the neighbour, unless focus is already on Back; then Now is used
        // so that focus actually moves.
        intent == GuideFocusIntent.HeaderSearch && onSearch == null ->
            if (readFocusNode(currentFocusNode).zone == GuideFocusZone.HeaderBack) GuideFocusIntent.HeaderNow else GuideFocusIntent.HeaderBack
        intent == GuideFocusIntent.HeaderRefresh && !canRefresh -> GuideFocusIntent.HeaderBack
        else -> intent
    }
    // mutableStateOf compares values structurally, so writing an intent equal to one still pending
    // does not restart the dispatch effect.
    focusIntent.value = queued
}

private fun firstChannelIntent(rows: List<LiveGuideRow>): GuideFocusIntent =
    rows.firstOrNull()?.channelId?.let(GuideFocusIntent::Channel) ?: GuideFocusIntent.HeaderNow

/**
 * Only the three intents bound to grid cells have registry keys. Earlier and Later carry a channel
 * but are served by their fixed button requesters.
 */
private fun GuideFocusIntent.focusKey(): GuideFocusKey? =
    when (this) {
        is GuideFocusIntent.Channel -> GuideFocusKey.Channel(channelId)
        is GuideFocusIntent.Programme -> GuideFocusKey.Programme(channelId, programmeId)
        is GuideFocusIntent.Empty -> GuideFocusKey.Empty(channelId)
        else -> null
    }

/**
 * Maps header, edge and paging intents to the screen's permanent requesters. Cell intents and None
 * map to null.
 */
private fun GuideFocusIntent.fixedRequester(
    headerCategoryRequester: FocusRequester,
    headerNowRequester: FocusRequester,
    headerSearchRequester: FocusRequester,
    headerBackRequester: FocusRequester,
    headerRefreshRequester: FocusRequester,
    earlierRequester: FocusRequester,
    laterRequester: FocusRequester,
    previousPageRequester: FocusRequester,
    nextPageRequester: FocusRequester,
): FocusRequester? =
    when (this) {
        GuideFocusIntent.HeaderCategory -> headerCategoryRequester
        GuideFocusIntent.HeaderNow -> headerNowRequester
        GuideFocusIntent.HeaderSearch -> headerSearchRequester
        GuideFocusIntent.HeaderBack -> headerBackRequester
        GuideFocusIntent.HeaderRefresh -> headerRefreshRequester
        is GuideFocusIntent.Earlier -> earlierRequester
        is GuideFocusIntent.Later -> laterRequester
        GuideFocusIntent.PreviousPage -> previousPageRequester
        GuideFocusIntent.NextPage -> nextPageRequester
        else -> null
    }

/**
 * Returns the target's left edge and width in pixels within the timeline content. The left is
 * LiveGuideGeometry.position plus channelColumnWidthDp (the edge inset at the only call site), in
 * dp and scaled by density. For example, 400 dp plus 52 at density 2 gives 904 px. Empty keys use
 * the leading inset and 220 dp. A missing state, row or programme, and any Channel or Category
 * key, give null, which skips the reveal.
 */
private fun horizontalBoundsPx(
    loaded: LiveGuideUiState.Loaded?,
    rows: List<LiveGuideRow>,
    channelColumnWidthDp: Float,
    timelineScale: Float,
    density: Density,
    leadingInsetPx: Float,
    key: GuideFocusKey,
): Pair<Float, Float>? {
    return when (key) {
        is GuideFocusKey.Programme -> {
            val data = loaded ?: return null
            val row = rows.firstOrNull { it.channelId == key.channelId } ?: return null
            val programme = row.programmes.firstOrNull { it.id == key.programmeId } ?: return null
            val left = LiveGuideGeometry.position(programme.startMillis, data.visibleWindowStartMillis, timelineScale) + channelColumnWidthDp
            val width = LiveGuideGeometry.width(
                programme.startMillis,
                programme.stopMillis,
                data.visibleWindowStartMillis,
                data.visibleWindowEndMillis,
                timelineScale,
            )
            left * density.density to width * density.density
        }

        is GuideFocusKey.Empty -> leadingInsetPx to density.density * 220f
        is GuideFocusKey.Channel, is GuideFocusKey.Category -> null
    }
}

private suspend fun revealHorizontal(
    scrollState: Animatable<Float, AnimationVector1D>,
    maxScroll: Float,
    viewportWidthPx: Float,
    leadingInsetPx: Float,
    loaded: LiveGuideUiState.Loaded?,
    rows: List<LiveGuideRow>,
    channelColumnWidthDp: Float,
    timelineScale: Float,
    density: Density,
    key: GuideFocusKey,
) {
    // The leading inset is passed as both the leading and the trailing margin, so the target stays
    // clear of both edge buttons.
    val bounds = horizontalBoundsPx(loaded, rows, channelColumnWidthDp, timelineScale, density, leadingInsetPx, key) ?: return
    val target = LiveGuideGeometry.revealOffset(
        scrollState.value,
        maxScroll,
        bounds.first,
        bounds.second,
        viewportWidthPx,
        leadingInsetPx,
        leadingInsetPx,
    )
    // Changes under half a pixel are ignored, so rounding does not cause repeated snaps. The
    // reveal is a snap, not an animation.
    if (abs(target - scrollState.value) > 0.5f) {
        scrollState.snapTo(target)
    }
}

private fun animateTimelineTo(
    scope: CoroutineScope,
    animationJob: MutableState<Job?>,
    scrollState: Animatable<Float, AnimationVector1D>,
    maxScroll: Float,
    target: Float,
    onFinished: () -> Unit = {},
) {
    // Cancelling the previous job stops any motion that is still running before this one starts.
    readJob(animationJob)?.cancel()
    animationJob.value = scope.launch {
        // A 220 ms tween to the target clamped to the scroll range. If the job is cancelled,
        // animateTo throws CancellationException, so onFinished runs only after a completed
        // animation.
        scrollState.animateTo(target.coerceIn(0f, maxScroll), animationSpec = tween(220))
        onFinished()
    }
}

/**
 * The order matters: scroll the list, reveal the target horizontally, then focus. A fixed
 * requester is focused after a frame and ends the job. A key is looked up one frame after
 * scrolling, and if it is still unregistered it is parked in pendingFocus under requestersKey for
 * the registry-watching effect.
 */
private fun scheduleVertical(
    scope: CoroutineScope,
    verticalJob: MutableState<Job?>,
    listState: LazyListState,
    requesters: GuideFocusRegistry<FocusRequester>,
    requestersKey: String,
    horizontalOffset: Animatable<Float, AnimationVector1D>,
    timelineViewportWidthPx: Float,
    timelineMaxOffsetPx: Float,
    timelineEdgeInsetPx: Float,
    loadedState: LiveGuideUiState.Loaded?,
    visibleRows: List<LiveGuideRow>,
    timelineEdgeInset: Float,
    pixelsPerMillisForRevealing: Float,
    density: Density,
    pendingFocus: MutableState<PendingGuideFocus?>,
    intent: GuideVerticalScrollIntent,
    focusAfterScroll: GuideFocusKey? = null,
    focusRequesterAfterScroll: FocusRequester? = null
) {
    // Cancelling the previous job aborts an unfinished scroll or focus, so the newest intent wins.
    verticalJob.value?.cancel()
    verticalJob.value = scope.launch {
        when (intent) {
            GuideVerticalScrollIntent.None -> Unit
            GuideVerticalScrollIntent.ResetToTop -> listState.scrollToItem(0)
            is GuideVerticalScrollIntent.Restore ->
                listState.scrollToItem(intent.firstVisibleIndex, intent.offset)
            is GuideVerticalScrollIntent.MoveBy ->
                if (intent.pixels != 0) listState.scrollBy(intent.pixels.toFloat())
            is GuideVerticalScrollIntent.RevealRow -> {
                // Moves by one item height towards a row outside the laid-out range. With row 12
                // below the last visible row 10, whose height is 80 px, the list scrolls 80 px. A
                // row further away needs more than one pass.
                val visibleItems = listState.layoutInfo.visibleItemsInfo
                val delta = when {
                    visibleItems.isEmpty() -> 0
                    intent.rowIndex < visibleItems.first().index -> -visibleItems.first().size
                    intent.rowIndex > visibleItems.last().index -> visibleItems.last().size
                    else -> 0
                }
                if (delta != 0) listState.scrollBy(delta.toFloat())
            }
        }
        if (focusAfterScroll != null) {
            revealHorizontal(
                horizontalOffset,
                timelineMaxOffsetPx,
                timelineViewportWidthPx,
                timelineEdgeInsetPx,
                loadedState,
                visibleRows,
                timelineEdgeInset,
                pixelsPerMillisForRevealing,
                density,
                focusAfterScroll
            )
        }
        if (focusRequesterAfterScroll != null) {
            focusRequesterAfterScroll.requestAfterFrame()
            return@launch
        }
        if (focusAfterScroll != null) {
            // Wait one frame so the newly scrolled rows can register their requesters.
            withFrameNanos { }
            val requester = requesters.find(focusAfterScroll)
            if (requester != null) {
                requester.requestFocus()
            } else {
                pendingFocus.value = PendingGuideFocus(requestersKey, focusAfterScroll)
            }
        }
    }
}

private fun shiftTime(
    horizontalOffset: Animatable<Float, AnimationVector1D>,
    timelineViewportWidthPx: Float,
    horizontalMaxOffsetPx: Float,
    loadedState: LiveGuideUiState.Loaded?,
    loadEarlier: () -> Unit,
    loadLater: () -> Unit,
    scope: CoroutineScope,
    timelineJob: MutableState<Job?>,
    pendingTimelineOffset: MutableState<Float?>,
    restoreFocusAfterLoad: MutableState<Boolean>,
    direction: GuideEdgeDirection,
    fromChannelRow: Boolean
) {
    // The decision either stays inside the laid-out timeline (None) or asks for a new window, with
    // the offset to use once the new window arrives.
    val decision = guideEdgeScrollDecision(
        direction,
        horizontalOffset.value,
        timelineViewportWidthPx,
        horizontalMaxOffsetPx
    )
    // When the target fits inside the current content, the timeline only animates there and no
    // data is loaded.
    when (decision.windowShift) {
        GuideWindowShift.None ->
            animateTimelineTo(scope, timelineJob, horizontalOffset, horizontalMaxOffsetPx, decision.targetOffset)
        GuideWindowShift.Earlier -> {
            // Remote shifts from a channel row stop at the data's edge. Button presses call the
            // load regardless.
            if (fromChannelRow && (loadedState == null || !loadedState.hasEarlierTime)) return
            pendingTimelineOffset.value = decision.targetOffset
            // Set only for button presses, so only those loads move focus to the first row. A
            // remote shift keeps the user's row.
            restoreFocusAfterLoad.value = !fromChannelRow
            loadEarlier()
        }
        GuideWindowShift.Later -> {
            if (fromChannelRow && (loadedState == null || !loadedState.hasLaterTime)) return
            pendingTimelineOffset.value = decision.targetOffset
            restoreFocusAfterLoad.value = !fromChannelRow
            loadLater()
        }
    }
}

private fun shiftTimeFromRemote(
    requesters: GuideFocusRegistry<FocusRequester>,
    focusNode: MutableState<GuideFocusNode>,
    horizontalOffset: Animatable<Float, AnimationVector1D>,
    timelineViewportWidthPx: Float,
    horizontalMaxOffsetPx: Float,
    loadedState: LiveGuideUiState.Loaded?,
    loadEarlier: () -> Unit,
    loadLater: () -> Unit,
    scope: CoroutineScope,
    timelineJob: MutableState<Job?>,
    pendingTimelineOffset: MutableState<Float?>,
    restoreFocusAfterLoad: MutableState<Boolean>,
    direction: GuideEdgeDirection
) {
    // The channel of the current node becomes the fromChannelRow flag for shiftTime.
    val channelId = focusNode.value.channelId
    // Pull focus back onto the channel cell before the time window moves.
    if (channelId != null && focusNode.value.zone != GuideFocusZone.Channel) {
        requesters.find(GuideFocusKey.Channel(channelId))?.requestFocus()
    }
    shiftTime(
        horizontalOffset,
        timelineViewportWidthPx,
        horizontalMaxOffsetPx,
        loadedState,
        loadEarlier,
        loadLater,
        scope,
        timelineJob,
        pendingTimelineOffset,
        restoreFocusAfterLoad,
        direction,
        channelId != null
    )
}

private fun onDpad(
    loadedState: LiveGuideUiState.Loaded?,
    visibleRows: List<LiveGuideRow>,
    remoteMode: Boolean,
    keysBlocked: MutableState<Boolean>,
    loadPrevious: () -> Unit,
    loadNext: () -> Unit,
    requesters: GuideFocusRegistry<FocusRequester>,
    focusNode: MutableState<GuideFocusNode>,
    horizontalOffset: Animatable<Float, AnimationVector1D>,
    timelineViewportWidthPx: Float,
    horizontalMaxOffsetPx: Float,
    loadEarlier: () -> Unit,
    loadLater: () -> Unit,
    scope: CoroutineScope,
    timelineJob: MutableState<Job?>,
    pendingTimelineOffset: MutableState<Float?>,
    restoreFocusAfterLoad: MutableState<Boolean>,
    previousFocusNode: MutableState<GuideFocusNode?>,
    onFocusMoved: (() -> Unit)?,
    focusIntent: MutableState<GuideFocusIntent?>,
    event: KeyEvent
): Boolean {
    // While keysBlocked (the selector is open) keys are not consumed, so the dialog receives them.
    if (keysBlocked.value) return false
    // Only the first key-down is handled. Key-ups and held repeats pass through unconsumed to the
    // focused element.
    if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount != 0) return false
    val shortcut = guideShortcutFor(event.keyCode)
    if (shortcut != null) {
        // Shortcut keys are consumed even before data arrives, so they do nothing then.
        if (loadedState == null) return true
        when (shortcut) {
            GuideShortcut.EarlierTime -> shiftTimeFromRemote(
                requesters, focusNode, horizontalOffset, timelineViewportWidthPx, horizontalMaxOffsetPx,
                loadedState, loadEarlier, loadLater, scope, timelineJob, pendingTimelineOffset,
                restoreFocusAfterLoad, GuideEdgeDirection.Earlier
            )
            GuideShortcut.LaterTime -> shiftTimeFromRemote(
                requesters, focusNode, horizontalOffset, timelineViewportWidthPx, horizontalMaxOffsetPx,
                loadedState, loadEarlier, loadLater, scope, timelineJob, pendingTimelineOffset,
                restoreFocusAfterLoad, GuideEdgeDirection.Later
            )
            // Paging shortcuts load only when that page exists, and focus moves to the new page's
            // first row.
            GuideShortcut.PreviousPage -> if (loadedState.hasPreviousPage) {
                restoreFocusAfterLoad.value = true
                loadPrevious()
            }
            GuideShortcut.NextPage -> if (loadedState.hasNextPage) {
                restoreFocusAfterLoad.value = true
                loadNext()
            }
        }
        return true
    }
    val direction = when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> GuideDirection.Up
        KeyEvent.KEYCODE_DPAD_DOWN -> GuideDirection.Down
        KeyEvent.KEYCODE_DPAD_LEFT -> GuideDirection.Left
        KeyEvent.KEYCODE_DPAD_RIGHT -> GuideDirection.Right
        else -> return false
    }
    if (loadedState == null) return true
    // The graph computes the next intent from the current node, the rows, the paging and time
    // limits and the stored grid node. queueFocusIntent receives this function's onFocusMoved and
    // remoteMode as its onSearch and canRefresh arguments.
    queueFocusIntent(
        onFocusMoved,
        remoteMode,
        focusNode,
        focusIntent,
        LiveGuideFocusGraph.move(
            focusNode.value,
            direction,
            visibleRows,
            loadedState.hasPreviousPage,
            loadedState.hasNextPage,
            previousFocusNode.value,
            loadedState.hasEarlierTime,
            loadedState.hasLaterTime,
            remoteMode
        )
    )
    return true
}

// Creates a focus requester for a guide key, registers it with the registry while composed,
// and runs the callback whenever the registration changes.
@Composable
internal fun rememberRegisteredGuideFocusRequester(
    key: GuideFocusKey,
    registry: GuideFocusRegistry<FocusRequester>,
    onRegistryChanged: () -> Unit,
): FocusRequester {
    // A new requester for each key, so a row that is reused for another key never keeps the old
    // registration.
    val requester = remember(key) { FocusRequester() }
    // Keyed on both values, so a key change disposes the old registration before the new one is
    // made, and the callback fires on each side of the change.
    DisposableEffect(key, requester) {
        registry.register(key, requester)
        onRegistryChanged()
        onDispose {
            registry.unregister(key, requester)
            onRegistryChanged()
        }
    }
    return requester
}

/*
 * GuideCategorySelector composable: builds the remembered focus state,
 * derives the visible category list and runs the effects that move focus
 * to the initial or pending category, then shows the selector dialog.
 */
@Composable
fun GuideCategorySelector(
    openGeneration: Int,
    allCategories: List<GuideCategoryEntry>,
    originalNames: Map<LiveCategoryId, String>,
    categoriesAvailability: GuideCategoryAvailability,
    activeCategoryId: LiveCategoryId?,
    listState: LazyListState,
    dismiss: () -> Unit,
    select: (LiveCategoryId) -> Unit
) {
    // The registry and session belong to the selector and are emptied and cancelled when it leaves
    // composition.
    val registry = remember { GuideFocusRegistry<FocusRequester>() }
    val focusSession = remember { GuideCategoryFocusSession() }
    val closeFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    // Reset for each opening because openGeneration is the screen's open counter.
    val queryHolder = remember(openGeneration) { mutableStateOf("") }
    val query by queryHolder
    // Bumped whenever a category row registers or the registry is cleared.
    val focusGenerationHolder = remember { mutableIntStateOf(0) }
    var focusGeneration by focusGenerationHolder
    // Bumped by every category focus request made through the focus session.
    val scrollGenerationHolder = remember { mutableIntStateOf(0) }
    val scrollGeneration by scrollGenerationHolder
    val focusedCategoryHolder = remember(openGeneration) { mutableStateOf<LiveCategoryId?>(null) }
    val focusedCategoryId by focusedCategoryHolder
    // Category waiting to receive focus once its row is visible and registered.
    var pendingCategoryId by remember(openGeneration) { mutableStateOf<LiveCategoryId?>(null) }
    var initialFocusApplied by remember(openGeneration) { mutableStateOf(false) }
    val labelAll = stringResource(R.string.live_category_all)
    val labelFavorites = stringResource(R.string.nav_favorites)
    val labelRecents = stringResource(R.string.live_category_recent)
    val queryState = query
    // The search query filters the list, and the localized labels let built-in categories match
    // under their display names.
    val categories = remember(allCategories, originalNames, queryState, labelAll, labelFavorites, labelRecents) {
        filterGuideCategories(allCategories, originalNames, queryState) {
            guideCategoryLabel(it, labelAll, labelFavorites, labelRecents)
        }
    }
    val categoryIds = remember(categories) { categories.map(GuideCategoryEntry::id) }

    // Clearing the registry and raising the generation on disposal stops any effect still running
    // from acting on requesters that no longer exist.
    DisposableEffect(Unit) {
        onDispose {
            focusSession.cancel()
            registry.clear()
            focusGeneration += 1
        }
    }

    // Picks the initial focus target whenever the data or generation changes.
    LaunchedEffect(openGeneration, activeCategoryId, categoryIds, categoriesAvailability, queryState) {
        // Initial placement stops once the user types, and focus is left to the search field and
        // arrow handling.
        if (query.isNotEmpty()) return@LaunchedEffect
        // After initial focus has landed, re-runs leave focus alone as long as the focused
        // category is still listed.
        if (initialFocusApplied) {
            val focused = focusedCategoryId
            if (focused != null && focused in categoryIds) return@LaunchedEffect
        }
        pendingCategoryId = null
        when (val target = GuideCategoryInitialFocus.resolve(activeCategoryId, categories, categoriesAvailability)) {
            is GuideCategoryInitialTarget.Pending -> {
                focusSession.cancel()
                Unit
            }
            is GuideCategoryInitialTarget.Resolved -> {
                focusSession.cancel()
                pendingCategoryId = target.categoryId
            }
            // Only a list known to be empty sends focus to the close pill. An empty result for
            // other reasons requests nothing.
            GuideCategoryInitialTarget.Empty -> {
                focusSession.cancel()
                if (categoriesAvailability == GuideCategoryAvailability.CategoriesEmpty) {
                    closeFocus.requestAfterFrame()
                }
            }
        }
    }

    // Scrolls the pending category into view and then suspends until the list lays out its index.
    LaunchedEffect(openGeneration, pendingCategoryId, categoryIds, focusGeneration) {
        val pending = pendingCategoryId ?: return@LaunchedEffect
        val pendingIndex = categoryIds.indexOf(pending)
        if (pendingIndex < 0) return@LaunchedEffect
        revealCategory(listState, pendingIndex)
        snapshotFlow {
            listState.layoutInfo.visibleItemsInfo.any { it.index == pendingIndex }
        }.first { it }
        // One extra frame gives the newly laid-out row time to register its requester.
        withFrameNanos { }
        // The pending id may have changed while suspended. If the requester is not registered yet,
        // the id stays pending, and the effect re-runs when focusGeneration changes.
        if (pendingCategoryId == pending) {
            val target = registry.find(GuideFocusKey.Category(pending))
            if (target != null) {
                // requestFocus reports whether focus was taken. A failed request leaves
                // initialFocusApplied false, so a later re-run may try again.
                initialFocusApplied = target.requestFocus()
                pendingCategoryId = null
            }
        }
    }

    LaunchedEffect(openGeneration, focusGeneration, scrollGeneration, categoryIds) {
        // Serves arrow-key and search-field requests queued in the focus session.
        val request = focusSession.pending ?: return@LaunchedEffect
        // A request from an earlier opening, or for a category the filter has removed, is dropped.
        if (request.openGeneration != openGeneration) {
            focusSession.cancel()
            return@LaunchedEffect
        }
        val index = categoryIds.indexOf(request.categoryId)
        if (index < 0) {
            focusSession.cancel()
            return@LaunchedEffect
        }
        revealCategory(listState, index)
        withFrameNanos { }
        val target = registry.find(GuideFocusKey.Category(request.categoryId))
        // consumeWhenRegistered decides whether this request still applies. Focus is then
        // requested after a frame so the reveal scroll has settled.
        if (target != null && focusSession.consumeWhenRegistered(openGeneration, request.categoryId)) {
            target.requestAfterFrame()
        }
    }

    // Back always dismisses, which sends focus back to the category pill.
    BackHandler { dismiss() }

    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            guideCloseButton(
                closeFocus = closeFocus,
                categoryFocusOrder = allCategories,
                onCloseGuide = dismiss,
                channelsFocus = searchFocus,
            )
        },
        title = ComposableSingletonsLiveGuideScreen.guideHeader,
        text = {
            SelectorBody(
                allCategories = allCategories,
                categoriesAvailability = categoriesAvailability,
                categories = categories,
                focusSession = focusSession,
                query = queryHolder,
                registry = registry,
                labelAll = labelAll,
                labelFavorites = labelFavorites,
                labelRecents = labelRecents,
                select = select,
                openGeneration = openGeneration,
                activeCategoryId = activeCategoryId,
                searchFocus = searchFocus,
                closeFocus = closeFocus,
                focusGeneration = focusGenerationHolder,
                focusedCategoryId = focusedCategoryHolder,
                listState = listState,
                scrollGeneration = scrollGenerationHolder,
            )
        },
        shape = RoundedCornerShape(ForgeTvShapes.medium),
        containerColor = ForgeCinematicColors.surface1,
        titleContentColor = ForgeCinematicColors.text1,
        textContentColor = ForgeCinematicColors.text2
    )
}

/**
 * Body of the guide category selector: the search field, then the category list or its loading
 * and empty messages. Rows register under their category key; up and down move through the
 * focus session, which the selector's effects turn into a reveal and a focus request.
 */
@Composable
private fun SelectorBody(
    allCategories: List<GuideCategoryEntry>,
    categoriesAvailability: GuideCategoryAvailability,
    categories: List<GuideCategoryEntry>,
    focusSession: GuideCategoryFocusSession,
    query: MutableState<String>,
    registry: GuideFocusRegistry<FocusRequester>,
    labelAll: String,
    labelFavorites: String,
    labelRecents: String,
    select: (LiveCategoryId) -> Unit,
    openGeneration: Int,
    activeCategoryId: LiveCategoryId?,
    searchFocus: FocusRequester,
    closeFocus: FocusRequester,
    focusGeneration: MutableIntState,
    focusedCategoryId: MutableState<LiveCategoryId?>,
    listState: LazyListState,
    scrollGeneration: MutableIntState,
) {
    // Search field on top when there are categories, followed by the loading text, an empty
    // message or the list.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // With no categories at all, the search field is omitted.
        if (allCategories.isNotEmpty()) {
            ForgeTvSearchField(
                value = query.value,
                onValueChange = { query.value = it },
                label = stringResource(R.string.category_manager_search),
                identity = "guide-category-$openGeneration",
                tvFocusRequester = searchFocus,
                upFocusRequester = FocusRequester.Cancel,
                onFocused = focusSession::cancel,
                // Down enters the list at its first row, or reaches the close pill when nothing
                // matches.
                onMoveDown = {
                    val first = categories.firstOrNull()
                    if (first != null) {
                        requestCategoryFocus(focusSession, openGeneration, scrollGeneration, first.id)
                    } else {
                        closeFocus.requestFocus()
                    }
                },
                cinematic = true,
            )
        }
        when {
            // Loading takes precedence over filtering, so a query typed during loading shows the
            // loading text.
            categoriesAvailability == GuideCategoryAvailability.LoadingCategories -> Text(
                stringResource(R.string.guide_loading_categories),
                style = ForgeCinematicType.body.copy(color = ForgeCinematicColors.text3),
            )
            // The message tells apart a list that is empty in itself from a query with no matches.
            categories.isEmpty() -> Text(
                stringResource(
                    if (query.value.isBlank()) R.string.guide_no_categories else R.string.category_manager_empty_search,
                ),
                style = ForgeCinematicType.body.copy(color = ForgeCinematicColors.text3),
            )
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 310.dp)
                    .onPreviewKeyEvent(
                        remember(focusSession, activeCategoryId, categories, openGeneration) {
                            // Remembered per session, active category, filtered list and
                            // generation, so the handler always sees the list that is shown.
                            GuideCategoryArrowKeyHandler(
                                focusSession, activeCategoryId, categories, searchFocus, closeFocus,
                                focusedCategoryId, openGeneration, scrollGeneration,
                            )
                        },
                    ),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keys are category id values, so filtering keeps each row's state attached to its
                // category.
                items(categories.size, key = GuideCategoryKeyLookup({ it.id.value }, categories)) { index ->
                    GuideCategoryItemContent(
                        categories, registry, labelAll, labelFavorites, labelRecents, select,
                        focusedCategoryId, focusSession, activeCategoryId, focusGeneration,
                    )(this, index)
                }
            }
        }
    }
}

// Small state accessors for the guide's category selector and a helper that scrolls a category into view.
private fun getText(state: MutableState<String>): String = state.value

private fun getCategoryIndex(state: MutableIntState): Int = state.intValue

private fun getFocusCounter(state: MutableIntState): Int = state.intValue

private fun getSelectedCategoryId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value

private fun setSelectedCategoryId(state: MutableState<LiveCategoryId?>, v: LiveCategoryId?) {
    state.value = v
}

private fun getPendingCategoryId(state: MutableState<LiveCategoryId?>): LiveCategoryId? = state.value

private fun setPendingCategoryId(state: MutableState<LiveCategoryId?>, v: LiveCategoryId?) {
    state.value = v
}

private fun getFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

// Jumps to the item if it is not laid out; otherwise scrolls just enough to show it fully.
internal suspend fun revealCategory(listState: LazyListState, index: Int) {
    // Looks among the laid-out items only; any other index is reached by jumping straight to it.
    val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
    if (info == null) {
        listState.scrollToItem(index)
        return
    }
    // A partly hidden row above scrolls up by its overhang: offset -15 with viewport start 0 gives
    // -15. A row whose bottom is at 280 + 40 with viewport end 300 scrolls down by 20.
    val delta = when {
        info.offset < listState.layoutInfo.viewportStartOffset ->
            info.offset - listState.layoutInfo.viewportStartOffset
        info.offset + info.size <= listState.layoutInfo.viewportEndOffset -> 0
        else -> info.offset + info.size - listState.layoutInfo.viewportEndOffset
    }
    if (delta != 0) {
        listState.scrollBy(delta.toFloat())
    }
}

internal fun requestCategoryFocus(
    focusSession: GuideCategoryFocusSession,
    categoryIndex: Int,
    categoryFocusCounter: MutableIntState,
    categoryId: LiveCategoryId
) {
    // Raising the counter restarts the session-driven effect even when no row registration has
    // changed.
    focusSession.request(categoryIndex, categoryId)
    categoryFocusCounter.intValue = getFocusCounter(categoryFocusCounter) + 1
}

// Category selector helpers for the live guide screen: the handlers that run when a search
// query is entered or cleared, the close pill shown in the selector, and the label lookup
// for each category kind.
private fun onCategoryPicked(
    categoryFocusSession: GuideCategoryFocusSession,
    guideSearchQuery: MutableState<String>,
    selectedCategory: MutableState<LiveCategoryId?>,
    liveGuideCategoryPickerExpanded: MutableState<Boolean>,
    id: String,
) {
    guideSearchQuery.value = id
    setSelectedCategoryId(selectedCategory, null)
    categoryFocusSession.cancel()
    setFlag(liveGuideCategoryPickerExpanded, true)
}

private fun onClearSelection(
    channelsFocus: FocusRequester,
    categoryFocusSession: GuideCategoryFocusSession,
    guideSearchQuery: MutableState<String>,
    liveGuideCategoryPickerExpanded: MutableState<Boolean>,
) {
    channelsFocus.requestFocus()
    guideSearchQuery.value = ""
    categoryFocusSession.cancel()
    setFlag(liveGuideCategoryPickerExpanded, false)
}

/**
 * Close pill of the selector. Its up-key handler gets the category order and the search field
 * requester (passed here as channelsFocus), and is rebuilt only when the list changes.
 */
@Composable
private fun guideCloseButton(
    closeFocus: FocusRequester,
    categoryFocusOrder: List<GuideCategoryEntry>,
    onCloseGuide: () -> Unit,
    channelsFocus: FocusRequester,
) {
    val guideCloseLabel = stringResource(R.string.guide_close)
    val closeKeyHandler = remember(categoryFocusOrder) {
        GuideCategoryUpKeyHandler(categoryFocusOrder, channelsFocus)
    }
    ForgeGuidePill(
        text = guideCloseLabel,
        onClick = onCloseGuide,
        modifier = Modifier
            .focusRequester(closeFocus)
            .onPreviewKeyEvent(closeKeyHandler),
    )
}

/**
 * Built-in kinds get the localized labels passed in; provider categories show their own name.
 */
fun guideCategoryLabel(entry: GuideCategoryEntry, allChannels: String,
    favorites: String, recent: String,
): String =
    when (entry.kind) {
        GuideCategoryKind.AllChannels -> allChannels
        GuideCategoryKind.Favorites -> favorites
        GuideCategoryKind.RecentlyWatched -> recent
        GuideCategoryKind.Provider -> entry.displayName
    }

/**
 * Spotlight panel of the live guide: channel block, the programme's title, times,
 * status and progress. Narrow panels (under 320dp) use a compact layout with the
 * progress bar pinned to the bottom edge.
 */
@Composable
private fun GuideSpotlightPanel(spotlight: GuideSpotlight?, format: DateFormat, modifier: Modifier = Modifier) {
    val colors = ForgeCinematicColors
    val shape = RoundedCornerShape(ForgeCinematicShapes.card)
    BoxWithConstraints(
        modifier = modifier
            .clip(shape)
            .background(colors.surface1)
            .border(1.dp, colors.line, shape),
    ) {
        // Panels narrower than 320 dp put status and summary on one row, shrink the logo and move
        // the progress bar to the bottom edge.
        val compact = maxWidth < 320.dp
        // Channel block on the left, programme details on the right
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no spotlight at all, a source note replaces both columns.
            if (spotlight == null) {
                Text(
                    text = stringResource(R.string.guide_source_note),
                    modifier = Modifier,
                    style = ForgeCinematicType.body.copy(color = colors.text3, fontSize = 13.sp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                Column(
                    modifier = Modifier.width(if (compact) 58.dp else 76.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    LiveLogo(
                        spotlight.logoUrl,
                        spotlight.channelName,
                        if (compact) 54.dp else 64.dp,
                        if (compact) 32.dp else 38.dp,
                    )
                    // The channel number, when present, prefixes the name with a middle dot.
                    Text(
                        text = spotlight.channelNumber?.let { "$it · ${spotlight.channelName}" } ?: spotlight.channelName,
                        modifier = Modifier,
                        style = ForgeCinematicType.caption.copy(
                            color = colors.text2,
                            fontSize = 10.sp,
                            lineHeight = 12.sp,
                            textAlign = TextAlign.Center,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    val programme = spotlight.programme
                    // A summary appears only with a minute count and only for on-air (ends in) or
                    // upcoming (starts in) programmes.
                    val summary = spotlight.minutes?.let { minutes ->
                        when (spotlight.status) {
                            GuideSpotlightStatus.OnAir -> pluralStringResource(R.plurals.guide_ends_in, minutes, minutes)
                            GuideSpotlightStatus.Upcoming -> pluralStringResource(R.plurals.guide_starts_in, minutes, minutes)
                            else -> null
                        }
                    }
                    if (compact) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            GuideStatusTag(spotlight.status)
                            Spacer(Modifier.weight(1f).widthIn(min = 6.dp))
                            if (summary != null) {
                                Text(
                                    text = summary,
                                    modifier = Modifier,
                                    style = ForgeCinematicType.caption.copy(
                                        color = if (spotlight.status == GuideSpotlightStatus.OnAir) colors.live else colors.text2,
                                        fontSize = 11.sp,
                                    ),
                                    maxLines = 1,
                                )
                            }
                        }
                        programme?.let {
                        // Start and end times are formatted once per programme time pair and
                        // format.
                        val start = remember(it.startMillis, it.stopMillis, format) { format.format(java.util.Date(it.startMillis)) }
                        val end = remember(it.startMillis, it.stopMillis, format) { format.format(java.util.Date(it.stopMillis)) }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "$start – $end",
                                    modifier = Modifier,
                                    style = ForgeCinematicType.label.copy(color = colors.text1, fontSize = 12.sp),
                                    maxLines = 1,
                                    softWrap = false,
                                )
                                spotlight.durationMinutes?.let { duration ->
                                    Text(
                                        text = "· ${guideDurationText(duration)}",
                                        modifier = Modifier.weight(1f, fill = false),
                                        style = ForgeCinematicType.caption.copy(fontSize = 11.sp),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                        Text(
                            text = programme?.title ?: stringResource(R.string.guide_no_data),
                            modifier = Modifier,
                            style = ForgeCinematicType.titleM.copy(
                                color = if (programme == null) colors.text2 else colors.text1,
                                fontFamily = ForgeCinematicFonts.display,
                                fontSize = 19.sp,
                                lineHeight = 22.sp,
                            ),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            GuideStatusTag(spotlight.status)
                            programme?.let {
                                val start = remember(it.startMillis, it.stopMillis, format) { format.format(java.util.Date(it.startMillis)) }
                                val end = remember(it.startMillis, it.stopMillis, format) { format.format(java.util.Date(it.stopMillis)) }
                                Text(
                                    text = "$start – $end",
                                    modifier = Modifier,
                                    style = ForgeCinematicType.label.copy(color = colors.text1, fontSize = 12.sp),
                                    maxLines = 1,
                                    softWrap = false,
                                )
                                spotlight.durationMinutes?.let { duration ->
                                    Text(
                                        text = "· ${guideDurationText(duration)}",
                                        modifier = Modifier.weight(1f, fill = false),
                                        style = ForgeCinematicType.caption.copy(fontSize = 11.sp),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                        }
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = programme?.title ?: stringResource(R.string.guide_no_data),
                                modifier = Modifier.weight(1f),
                                style = ForgeCinematicType.titleM.copy(
                                    color = if (programme == null) colors.text2 else colors.text1,
                                    fontFamily = ForgeCinematicFonts.display,
                                    fontSize = 19.sp,
                                    lineHeight = 22.sp,
                                ),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                if (summary != null) {
                                    Text(
                                        text = summary,
                                        modifier = Modifier,
                                        style = ForgeCinematicType.caption.copy(
                                            color = if (spotlight.status == GuideSpotlightStatus.OnAir) colors.live else colors.text2,
                                            fontSize = 11.sp,
                                        ),
                                        maxLines = 1,
                                    )
                                }
                                spotlight.progress?.let {
                                    ForgeCinematicProgressBar(
                                        progress = it,
                                        modifier = Modifier.width(56.dp),
                                        color = colors.live,
                                        height = 3.dp,
                                    )
                                }
                            }
                        }
                        // Without a programme the placeholder detail shows; a blank subtitle and synopsis show nothing
                        val detail = if (programme == null) {
                            stringResource(R.string.guide_no_data_detail)
                        } else {
                            listOfNotNull(programme.subtitle, programme.synopsis).joinToString("  —  ").takeIf { value -> value.isNotBlank() }
                        }
                        if (detail != null) {
                            Text(
                                text = detail,
                                modifier = Modifier,
                                style = ForgeCinematicType.body.copy(color = colors.text2, fontSize = 11.5.sp, lineHeight = 14.sp),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
        // In the compact layout the progress bar lies across the whole panel bottom and not beside
        // the title.
        if (compact) {
            spotlight?.progress?.let {
                ForgeCinematicProgressBar(
                    progress = it,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(horizontal = 12.dp, vertical = 2.dp)
                        .fillMaxWidth(),
                    color = colors.live,
                    height = 2.dp,
                )
            }
        }
    }
}

@Composable
private fun GuideStatusTag(
    status: GuideSpotlightStatus
) {
    val colors = ForgeCinematicColors
    // Each status has a label and colour; ended and no-data share the muted colour.
    val (label, color) = when (status) {
        GuideSpotlightStatus.OnAir -> stringResource(R.string.guide_on_air) to colors.live
        GuideSpotlightStatus.Upcoming -> stringResource(R.string.guide_up_next) to colors.accent
        GuideSpotlightStatus.Ended -> stringResource(R.string.guide_ended) to colors.text3
        GuideSpotlightStatus.NoData -> stringResource(R.string.guide_no_data) to colors.text3
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Glyph: filled dot for on air, ring for upcoming, and a horizontal dash for ended and no
        // data.
        Canvas(Modifier.size(7.dp)) {
            when (status) {
                GuideSpotlightStatus.OnAir -> drawCircle(color = color)
                GuideSpotlightStatus.Upcoming -> drawCircle(
                    color = color,
                    style = Stroke(width = 1.5.dp.toPx())
                )
                else -> {
                    val mid = size.height / 2f
                    drawLine(
                        color = color,
                        start = Offset(0f, mid),
                        end = Offset(size.width, mid),
                        strokeWidth = 1.5.dp.toPx()
                    )
                }
            }
        }
        Text(
            text = label.uppercase(Locale.ROOT),
            maxLines = 1,
            style = ForgeCinematicType.eyebrow.copy(
                color = color,
                fontSize = 10.sp,
                lineHeight = 12.sp
            )
        )
    }
}

@Composable
private fun guideDurationText(totalMinutes: Int): String {
    // Hour-only durations leave out minutes, minute-only durations use the plural form, and all
    // others show both parts.
    val (hours, minutes) = guideDurationParts(totalMinutes)
    return when {
        hours == 0 -> pluralStringResource(R.plurals.guide_duration_minutes, minutes, minutes)
        minutes == 0 -> stringResource(R.string.guide_duration_hours, hours)
        else -> stringResource(R.string.guide_duration_hours_minutes, hours, minutes)
    }
}

@Composable
private fun GuideStatusLine(
    loaded: LiveGuideUiState.Loaded,
    liveEpgState: LiveEpgState? = null,
) {
    val colors = ForgeCinematicColors
    // EPG sync state takes precedence over the guide's own diagnostics unless the guide reports an error.
    val epgChip = when (liveEpgState) {
        LiveEpgState.SYNCING ->
            Pair(stringResource(R.string.loading_guide_refreshing), colors.text2)
        LiveEpgState.FAILURE_WITHOUT_CACHE,
        LiveEpgState.STALE,
        -> Pair(stringResource(R.string.guide_epg_update_failed), colors.gold)
        else -> null
    }
    // A guide error takes over the line even while an EPG chip applies.
    if (epgChip != null && loaded.error == null) {
        Text(
            text = epgChip.first,
            style = ForgeCinematicType.caption.copy(fontSize = 11.sp, color = epgChip.second),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.widthIn(max = 300.dp),
        )
        return
    }
    // Recomputed only when the loaded state changes; rows count as having data when they have at
    // least one programme.
    val loadState = remember(loaded) {
        forgeGuideLoadState(
            isLoading = loaded.isLoading,
            rowCount = loaded.rows.size,
            rowsWithProgrammes = loaded.rows.count { it.programmes.isNotEmpty() },
        )
    }
    // With no error, the shared indicator is used whenever it has something to show for this load
    // state.
    if (loaded.error == null && forgeGuideIndicator(loadState) != null) {
        ForgeGuideStatusIndicator(
            state = loadState,
            modifier = Modifier.widthIn(max = 300.dp),
        )
        return
    }
    // Priority order: loading, error, truncated results, then the end of later time before the end
    // of earlier time.
    val diagnostic = when {
        loaded.isLoading -> Pair(stringResource(R.string.live_guide_loading), colors.text2)
        loaded.error != null -> Pair(stringResource(R.string.guide_unavailable_message), colors.danger)
        loaded.isTruncated -> Pair(stringResource(R.string.guide_results_limited), colors.gold)
        !loaded.hasLaterTime -> Pair(stringResource(R.string.guide_no_later), colors.text3)
        !loaded.hasEarlierTime -> Pair(stringResource(R.string.guide_no_earlier), colors.text3)
        else -> null
    }
    // The text is drawn even with no diagnostic, as an empty line in the muted colour.
    Text(
        text = diagnostic?.first.orEmpty(),
        style = ForgeCinematicType.caption.copy(
            fontSize = 11.sp,
            color = diagnostic?.second ?: colors.text3,
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        modifier = Modifier.widthIn(max = 300.dp),
    )
}
