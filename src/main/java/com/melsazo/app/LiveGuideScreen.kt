package com.melsazo.app

import android.text.format.DateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.GuideCategoryAvailability
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryKind
import com.melsazo.app.shared.epg.GuideFocusIntent
import com.melsazo.app.shared.epg.GuideFocusKey
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusRegistry
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.GuideVerticalScrollIntent
import com.melsazo.app.shared.epg.GuideVerticalScrollPlanner
import com.melsazo.app.shared.epg.GuideVisibleRow
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.epg.LiveGuideTimeAxis
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.presentation.live.AllChannelsCategory
import com.melsazo.app.shared.presentation.live.FavoritesCategory
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.RecentlyWatchedCategory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt

const val GuideEmptyCellWidthDp = 220f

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
    // Any state other than Loaded leaves this null; every derived list below then falls back to
    // empty and the skeleton is shown further down.
    val loaded = state as? LiveGuideUiState.Loaded
    // The refresh pill needs a callback and a known EPG state, and it stays hidden while the EPG
    // is NOT_CONFIGURED.
    val refreshVisible = refreshGuide != null && epgState != null && epgState != LiveEpgState.NOT_CONFIGURED
    // Rows trimmed to the programmes that overlap the visible time window.
    val rows = remember(loaded) {
        // The overlap test uses half-open intervals. In a 10:00–13:00 window, a 09:30–10:00
        // programme is dropped because its stop is not after the start, while a 12:59–14:00
        // programme is kept.
        loaded?.rows?.map { row ->
            row.copy(programmes = row.programmes.filter { programme ->
                programme.startMillis < loaded.visibleWindowEndMillis &&
                    programme.stopMillis > loaded.visibleWindowStartMillis
            })
        }.orEmpty()
    }
    // This lookup is keyed by channel and then by programme id. It is built from the trimmed rows,
    // so programmes outside the window are never found here.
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
    // The generation key changes with the category, the page or the window start. It resets focus
    // and footer-return state, and it invalidates queued dynamic focus. Before the first load it
    // reads "null:null:null".
    val requestersKey = "${loaded?.categoryId?.value}:${loaded?.pageStart}:${loaded?.visibleWindowStartMillis}"

    val focusRegistry = remember { GuideFocusRegistry<FocusRequester>() }
    val focusRegistryVersion = remember { mutableIntStateOf(0) }
    // Every new page or window puts focus back on the Now pill, stamped with the current clock.
    val focused = remember(requestersKey) {
        mutableStateOf(
            GuideFocusNode(
                zone = GuideFocusZone.HeaderNow,
                referenceMillis = System.currentTimeMillis(),
            ),
        )
    }
    val footerReturn = remember(requestersKey) { mutableStateOf<GuideFocusNode?>(null) }
    // This is only the first composition's value. The Now pill is queued only when there is no
    // snapshot, because the restore effect below chooses focus otherwise.
    val pending = remember {
        mutableStateOf<GuideFocusIntent?>(
            if (restoreSnapshot == null) GuideFocusIntent.HeaderNow else null,
        )
    }
    val pendingDynamicFocus = remember { mutableStateOf<PendingGuideFocus?>(null) }
    // Set just before a load is triggered by Now, a page change, a category change or a time
    // shift. It is consumed once the new requestersKey arrives, which sends focus to the first
    // row.
    val resetToFirstRowAfterAcceptedLoad = remember { mutableStateOf(false) }
    val guideMotionJob = remember { mutableStateOf<Job?>(null) }
    val restoreHandled = remember { mutableStateOf(false) }
    val categorySelectorOpen = remember { mutableStateOf(false) }
    val categorySelectorOpenRequest = remember { mutableIntStateOf(0) }
    val activeGuideCategoryId = loaded?.categoryId
    val displayCategories = remember(categories) {
        categories.map { row ->
            val kind = when (row.id) {
                AllChannelsCategory -> GuideCategoryKind.AllChannels
                FavoritesCategory -> GuideCategoryKind.Favorites
                RecentlyWatchedCategory -> GuideCategoryKind.RecentlyWatched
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
    // Gutter in dp on each side of the timeline, sized to match the earlier and later edge
    // buttons.
    val timelineEdgeInset = 52f
    // The laid-out timeline is three viewports wide. With the 728dp fallback that gives 2184dp of
    // timeline and 2288dp of content.
    val timelineWidth = 3f * timelineViewportWidth
    val timelineContentWidth = timelineEdgeInset * 2f + timelineWidth
    // A non-positive window width is clamped to 1ms so the division below can never be by zero or
    // give a negative scale.
    val windowMillis = loaded
        ?.let { (it.visibleWindowEndMillis - it.visibleWindowStartMillis).takeIf { millis -> millis > 0L } }
        ?: 1L
    // This value is dp per millisecond. A 3-hour window on 2184dp gives about 0.000202 dp/ms.
    val pixelsPerMillis = timelineWidth / windowMillis
    // The last argument is the span of time that 4dp covers at this scale. At 0.000202 dp/ms that
    // is ceil(19802.0) ms.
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
    // At a 3-hour window on 2184dp this is 728dp, so one hour fills one fallback-sized viewport.
    val hourWidth = pixelsPerMillis * 3_600_000f
    val density = LocalDensity.current
    val timelineViewportWidthPx = with(density) { timelineViewportWidth.dp.toPx() }
    val timelineContentWidthPx = with(density) { timelineContentWidth.dp.toPx() }
    val timelineEdgeInsetPx = with(density) { timelineEdgeInset.dp.toPx() }
    // This is the furthest the content can pan. With the fallback sizes it is 2288 − 728 = 1560dp,
    // converted to px.
    val horizontalMaxOffsetPx = (timelineContentWidthPx - timelineViewportWidthPx).coerceAtLeast(0f)
    // The Animatable is recreated only when the restored offset changes. The offset is clamped so
    // a snapshot taken at a wider layout cannot overshoot the current maximum.
    val horizontalOffset = remember(restoreSnapshot?.horizontalOffsetPx) {
        Animatable((restoreSnapshot?.horizontalOffsetPx ?: 0).toFloat().coerceIn(0f, horizontalMaxOffsetPx))
    }
    // The max offset is a remember key because the lambda captures it. The 1px slack absorbs float
    // rounding at the left edge. The button also shows when earlier data exists, even at offset 0.
    val showEarlier = remember(loaded?.hasEarlierTime, horizontalMaxOffsetPx) {
        derivedStateOf { horizontalOffset.value > 1f || loaded?.hasEarlierTime == true }
    }
    // This mirrors showEarlier with a 1px slack at the right edge. Later data keeps the button
    // visible when the view is fully panned.
    val showLater = remember(loaded?.hasLaterTime, horizontalMaxOffsetPx) {
        derivedStateOf { horizontalOffset.value < horizontalMaxOffsetPx - 1f || loaded?.hasLaterTime == true }
    }
    // Holds the offset to apply once a newly requested window arrives. The requestersKey effect
    // consumes it and clears it.
    val pendingWindowHorizontalOffsetPx = remember { mutableStateOf<Float?>(null) }
    val context = LocalContext.current
    val timeFormat = remember(context) { DateFormat.getTimeFormat(context) }
    // Remembered without keys, so the locale is read once for as long as this screen stays
    // composed.
    val dayFormat = remember {
        val locale = Locale.getDefault()
        SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "EEEd"), locale)
    }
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
    // The clock restarts from the current time whenever the window changes. The effect below then
    // refreshes it once a minute, driving the now line, the spotlight and the clock text.
    val guideClockMillis = remember(loaded?.visibleWindowStartMillis, loaded?.visibleWindowEndMillis) {
        mutableLongStateOf(System.currentTimeMillis())
    }
    LaunchedEffect(loaded?.visibleWindowStartMillis, loaded?.visibleWindowEndMillis) {
        while (isActive) {
            guideClockMillis.longValue = System.currentTimeMillis()
            delay(60_000)
        }
    }
    // Cancelling first stops an in-flight pan. The snapshot still records whatever offset had been
    // reached, along with the first visible row and the last focused node.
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
    // Both the page key and the queued intent restart this effect. It returns while nothing is
    // loaded, which leaves the intent queued. Clearing pending before scheduling makes each intent
    // apply only once.
    LaunchedEffect(requestersKey, pendingIntent) {
        if (loaded == null) return@LaunchedEffect
        val intent = pending.value ?: return@LaunchedEffect
        pending.value = null
        val channelId = when (intent) {
            is GuideFocusIntent.Channel -> intent.channelId
            is GuideFocusIntent.Earlier -> intent.channelId
            is GuideFocusIntent.Programme -> intent.channelId
            is GuideFocusIntent.Empty -> intent.channelId
            is GuideFocusIntent.Later -> intent.channelId
            else -> null
        }
        // A channel missing from the visible rows gives no row index, so no vertical scroll is
        // planned.
        val rowIndex = channelId?.let { id ->
            visibleRows.indexOfFirst { it.channelId == id }.takeIf { it >= 0 }
        }
        val layoutInfo = listState.layoutInfo
        // The planner returns null when the target row is already laid out acceptably, and that
        // maps to no scroll.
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
        // Header and footer intents get a fixed requester. Grid intents carry a focus key that is
        // resolved through the registry.
        scheduleVertical(
            scope, guideMotionJob, listState, focusRegistry, requestersKey, horizontalOffset,
            timelineViewportWidthPx, horizontalMaxOffsetPx, timelineEdgeInsetPx, loaded, visibleRows,
            timelineEdgeInset, pixelsPerMillis, density, pendingDynamicFocus, scrollIntent,
            focusKey(intent),
            fixedRequester(
                categoryRequester, nowRequester, searchRequester, backRequester, refreshRequester,
                earlierRequester, laterRequester, previousRequester, nextRequester, intent,
            ),
        )
    }

    // Waits until a dynamic target (row or programme) has registered its requester.
    LaunchedEffect(pendingDynamicFocus.value, focusRegistryVersion.intValue, requestersKey) {
        // This effect re-runs when a requester registers, which bumps the version, so focus lands
        // once the target row or cell exists.
        val focus = pendingDynamicFocus.value ?: return@LaunchedEffect
        // A request made for an earlier page, window or category is dropped rather than applied to
        // unrelated rows.
        if (focus.generation != requestersKey) {
            pendingDynamicFocus.value = null
            return@LaunchedEffect
        }
        if (focusRegistry.find(focus.key) != null) {
            // The request is cleared before scheduling so that later registry bumps do not focus
            // it again.
            pendingDynamicFocus.value = null
            scheduleVertical(
                scope, guideMotionJob, listState, focusRegistry, requestersKey, horizontalOffset,
                timelineViewportWidthPx, horizontalMaxOffsetPx, timelineEdgeInsetPx, loaded, visibleRows,
                timelineEdgeInset, pixelsPerMillis, density, pendingDynamicFocus,
                GuideVerticalScrollIntent.None, focus.key,
            )
        }
    }

    LaunchedEffect(requestersKey) {
        // The queued offset is applied before focusing, so the first row is focused against the
        // final horizontal position.
        pendingWindowHorizontalOffsetPx.value?.let { offset ->
            horizontalOffset.snapTo(offset.coerceIn(0f, horizontalMaxOffsetPx))
            pendingWindowHorizontalOffsetPx.value = null
        }
        if (resetToFirstRowAfterAcceptedLoad.value) {
            // Focus goes to the first row when one exists. With an empty page the category pill is
            // used instead.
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

    val previousGuideCategory = remember { mutableStateOf(activeGuideCategoryId) }
    // This also re-runs when the rows change for the same category, so focus is re-checked after
    // paging or filtering.
    LaunchedEffect(activeGuideCategoryId, visibleRows) {
        val active = activeGuideCategoryId ?: return@LaunchedEffect
        val previous = previousGuideCategory.value
        previousGuideCategory.value = active
        // The selector owns focus while it is open. The previous category was already recorded
        // above, so nothing is lost by returning here.
        if (categorySelectorOpen.value) return@LaunchedEffect
        // The previously shown category is no longer offered.
        val previousCategoryGone = previous != null && previous != active &&
            displayCategories.none { it.id == previous }
        val focusedChannelId = focused.value.channelId
        if (!previousCategoryGone) {
            // Focus in the header or footer carries no channel, so it is left where it is.
            if (focusedChannelId == null) return@LaunchedEffect
            if (visibleRows.any { it.channelId == focusedChannelId }) return@LaunchedEffect
        }
        // Focus moves to the category pill when the old category vanished from the list or the
        // focused channel is no longer on screen.
        queue(openSearch, refreshVisible, focused, pending, GuideFocusIntent.HeaderCategory)
    }

    LaunchedEffect(requestersKey, restoreSnapshot) {
        // Restore waits for data. restoreHandled makes it happen at most once for this
        // composition, even if the key changes later.
        if (loaded == null) return@LaunchedEffect
        val snapshot = restoreSnapshot ?: return@LaunchedEffect
        if (restoreHandled.value) return@LaunchedEffect
        restoreHandled.value = true
        val focus = snapshot.focus
        val intent = when (focus.zone) {
            GuideFocusZone.Channel -> focus.channelId?.let { GuideFocusIntent.Channel(it) }
            // A programme target needs both ids; otherwise it falls back to Now.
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
            // Search and refresh targets fall back to Now when those pills are not shown this
            // time.
            GuideFocusZone.HeaderSearch ->
                if (openSearch != null) GuideFocusIntent.HeaderSearch else GuideFocusIntent.HeaderNow
            GuideFocusZone.HeaderRefresh ->
                if (refreshVisible) GuideFocusIntent.HeaderRefresh else GuideFocusIntent.HeaderNow
            else -> GuideFocusIntent.HeaderNow
        } ?: GuideFocusIntent.HeaderNow
        val key = focusKey(intent)
        // The snapshot's list index and pixel offset are replayed before focus is placed.
        scheduleVertical(
            scope, guideMotionJob, listState, focusRegistry, requestersKey, horizontalOffset,
            timelineViewportWidthPx, horizontalMaxOffsetPx, timelineEdgeInsetPx, loaded, visibleRows,
            timelineEdgeInset, pixelsPerMillis, density, pendingDynamicFocus,
            GuideVerticalScrollIntent.Restore(snapshot.index, snapshot.offset),
            key,
            if (key == null) {
                // Header targets use their fixed requester, and Now is the default when none
                // matches.
                fixedRequester(
                    categoryRequester, nowRequester, searchRequester, backRequester, refreshRequester,
                    earlierRequester, laterRequester, previousRequester, nextRequester, intent,
                ) ?: nowRequester
            } else {
                null
            },
        )
    }

    // Back is only intercepted while the selector is open. Closing it returns focus to the
    // category pill.
    BackHandler(enabled = categorySelectorOpen.value) {
        categorySelectorOpen.value = false
        queue(openSearch, refreshVisible, focused, pending, GuideFocusIntent.HeaderCategory)
    }

    // The effects above are already registered before this early return. Each of them checks
    // loaded, so they are harmless until data arrives.
    if (loaded == null) {
        ForgeDelayedReveal {
            ForgeSkeleton(
                ForgeSkeletonSurface.Timeline,
                loadState = ForgeGuideLoadState.Initial,
                onBack = back,
            )
        }
        return
    }

    val colors = ForgeCinematicColors
    val allLabel = stringResource(R.string.live_category_all)
    val favoritesLabel = stringResource(R.string.nav_favorites)
    val recentLabel = stringResource(R.string.live_category_recent)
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
    // The fallback is the node remembered for footer return, else the first visible row. It is
    // recomputed each minute via the clock key.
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
    val hasChannelNumbers = remember(visibleRows) { visibleRows.any { it.channelNumber != null } }
    // A null result hides the now line. Otherwise the fraction maps onto the timeline after the
    // left gutter; for example, 0.25 on 2184dp gives 52 + 546 = 598dp.
    val nowLineX = guideNowLineFraction(
        guideClockMillis.longValue,
        loaded.visibleWindowStartMillis,
        loaded.visibleWindowEndMillis,
    )?.let { timelineEdgeInset + it * timelineWidth }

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
                    resetToFirstRowAfterAcceptedLoad, footerReturn, openSearch, pending, event,
                )
            },
    ) {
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
                    ForgeGuidePill(
                        stringResource(R.string.guide_category, activeCategoryLabel),
                        {
                            // Each open gets a fresh request number, so successive opens can be
                            // told apart.
                            categorySelectorOpenRequest.intValue += 1
                            categorySelectorOpen.value = true
                        },
                        Modifier
                            .widthIn(max = 150.dp)
                            .focusRequester(categoryRequester)
                            .then(
                                marker(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.HeaderCategory,
                                        referenceMillis = guideClockMillis.longValue,
                                    ),
                                ),
                            ),
                        trailingChevron = true,
                    )
                    ForgeGuidePill(
                        stringResource(R.string.guide_now),
                        {
                            // The offset is snapped to 0 immediately and also queued, because the
                            // reload that now() triggers re-applies it at the new key.
                            guideMotionJob.value?.cancel()
                            guideMotionJob.value = scope.launch { horizontalOffset.snapTo(0f) }
                            pendingWindowHorizontalOffsetPx.value = 0f
                            resetToFirstRowAfterAcceptedLoad.value = true
                            now()
                        },
                        Modifier
                            .focusRequester(nowRequester)
                            .then(
                                marker(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.HeaderNow,
                                        referenceMillis = guideClockMillis.longValue,
                                    ),
                                ),
                            ),
                        accent = true,
                        icon = { tint -> Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = tint) },
                    )
                    if (openSearch != null) {
                        ForgeGuidePill(
                            stringResource(R.string.epg_search_open),
                            openSearch,
                            Modifier
                                .focusRequester(searchRequester)
                                .then(
                                    marker(
                                        focused,
                                        footerReturn,
                                        GuideFocusNode(
                                            zone = GuideFocusZone.HeaderSearch,
                                            referenceMillis = guideClockMillis.longValue,
                                        ),
                                    ),
                                ),
                            icon = { tint -> Icon(Icons.Filled.Search, contentDescription = null, tint = tint) },
                        )
                    }
                    ForgeGuidePill(
                        stringResource(R.string.action_back),
                        back,
                        Modifier
                            .focusRequester(backRequester)
                            .then(
                                marker(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.HeaderBack,
                                        referenceMillis = guideClockMillis.longValue,
                                    ),
                                ),
                            ),
                        icon = { tint -> Icon(Icons.Filled.ArrowBack, contentDescription = null, tint = tint) },
                    )
                    if (refreshVisible) {
                        ForgeGuidePill(
                            stringResource(R.string.guide_refresh),
                            remember(refreshGuide) { { refreshGuide?.invoke() } },
                            Modifier
                                .focusRequester(refreshRequester)
                                .then(
                                    marker(
                                        focused,
                                        footerReturn,
                                        GuideFocusNode(
                                            zone = GuideFocusZone.HeaderRefresh,
                                            referenceMillis = guideClockMillis.longValue,
                                        ),
                                    ),
                                ),
                            icon = { tint -> Icon(Icons.Filled.Refresh, contentDescription = null, tint = tint) },
                        )
                    }
                }
                GuideStatusLine(loaded, epgState)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The full error panel appears only when there are no rows at all. An error that arrives
        // alongside rows still shows the grid.
        if (loaded.error != null && loaded.rows.isEmpty()) {
            ForgeLoadStatePanel(
                ForgeLoadState.Error(ForgeRecoverableErrorKind.Provider),
                Modifier.weight(1f).fillMaxWidth(),
                onRetry = now,
                title = stringResource(R.string.guide_unavailable_title),
                message = stringResource(R.string.guide_unavailable_message),
            )
        } else {
            Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(
                    Modifier.width(GuideCinematicLayout.channelColumnWidth).padding(start = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(colors.live))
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
                    // The unbounded width lets the full timeline lay out inside the clipped
                    // viewport. It is shifted by the same horizontal offset as the rows, so the
                    // axis pans with the grid.
                    Box(
                        Modifier
                            .wrapContentWidth(Alignment.Start, unbounded = true)
                            .width(timelineContentWidth.dp)
                            .fillMaxHeight()
                            .offset { IntOffset(-horizontalOffset.value.roundToInt(), 0) },
                    ) {
                        // This shaded band runs from the content's left edge to the now line and
                        // marks elapsed time.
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
                            // Whole hours are judged in the default time zone, which
                            // Calendar.getInstance uses.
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
                        // Keying by channel id keeps each row's state tied to its channel across
                        // pages and refreshes.
                        items(visibleRows, key = { it.channelId.value }) { row ->
                            GuideChannelRow(
                                row, focusRegistry, focusedGridChannelId, colors, focusRegistryVersion,
                                hasChannelNumbers, play, timelineViewportWidth, focused, footerReturn,
                                timelineContentWidth, horizontalOffset, halfHourMarks, timelineEdgeInset,
                                timelineWidth, loaded, hourWidth, programmesById, pixelsPerMillis, timeFormat,
                                density, timelineEdgeInsetPx, timelineViewportWidthPx, guideClockMillis,
                            )
                        }
                    }
                    // This overlay draws the now line across the rows. It is offset past the
                    // channel column and clipped to the viewport.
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
                    // Anchored just right of the channel column, over the left gutter.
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
                                marker(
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
                    // Anchored at the right end of the grid, over the right gutter.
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
                                marker(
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
                                marker(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.PreviousPage,
                                        referenceMillis = focused.value.referenceMillis,
                                    ),
                                ),
                            ),
                        enabled = loaded.hasPreviousPage,
                        icon = { tint -> Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null, tint = tint) },
                    )
                    // The range is 1-based and counts the untrimmed rows. pageStart 0 with 50 rows
                    // shows 1–50 of the total.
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
                                marker(
                                    focused,
                                    footerReturn,
                                    GuideFocusNode(
                                        zone = GuideFocusZone.NextPage,
                                        referenceMillis = focused.value.referenceMillis,
                                    ),
                                ),
                            ),
                        enabled = loaded.hasNextPage,
                        icon = { tint -> Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = tint) },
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

    if (categorySelectorOpen.value) {
        // Original names are fetched once per category list while the selector is open.
        val originalNames = remember(displayCategories) { originalCategoryNames() }
        // The list counts as loading until both an active category and the loaded categories are
        // present.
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
                categorySelectorOpen.value = false
                queue(openSearch, refreshVisible, focused, pending, GuideFocusIntent.HeaderCategory)
            },
            { categoryId ->
                categorySelectorOpen.value = false
                // Picking the active category again only closes the selector; no load happens, so
                // no first-row reset is armed.
                if (categoryId == activeGuideCategoryId) {
                    queue(openSearch, refreshVisible, focused, pending, GuideFocusIntent.HeaderCategory)
                } else {
                    resetToFirstRowAfterAcceptedLoad.value = true
                    selectCategory(categoryId)
                }
            },
        )
    }
}
