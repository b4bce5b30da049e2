/*
 * Builds the guide-search screen: the query and filters live here, an EpgSearchPresenter does the
 * searching, and epgSearchView picks which view to show from the presenter's state. Keystrokes go
 * through changeQuery and filter changes through applyFilters; each updates local state, forwards
 * the change to the presenter and reports an EpgSearchMemory. A one-minute ticker refreshes the
 * clock and revalidates the presenter, which recomputes the offered days. The result list, the
 * detail panel and the day and category pickers all read the same filters, days and focus
 * requesters, so focus can move from the search field down to the chips.
 */
package com.melsazo.app

import android.text.format.DateFormat as AndroidDateFormat
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.EpgCoverage
import com.melsazo.app.shared.epg.GuideCategoryAvailability
import com.melsazo.app.shared.epg.GuideCategoryEntry
import com.melsazo.app.shared.epg.GuideCategoryKind
import com.melsazo.app.shared.epg.search.EpgSearchFilters
import com.melsazo.app.shared.epg.search.EpgSearchPresenter
import com.melsazo.app.shared.epg.search.EpgSearchResultItem
import com.melsazo.app.shared.epg.search.EpgSearchStatus
import com.melsazo.app.shared.epg.search.EpgSearchTimeFilter
import com.melsazo.app.shared.epg.search.EpgSearchUiState
import com.melsazo.app.shared.presentation.live.LiveCategoryRow
import com.melsazo.app.shared.presentation.live.allChannelsCategory
import com.melsazo.app.shared.presentation.live.favoritesCategory
import com.melsazo.app.shared.presentation.live.recentlyWatchedCategory
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Search of the downloaded guide, opened from the guide header's Search pill. A text query, a
 * day, a category and an on-air/upcoming/finished chip narrow the results; each result offers
 * Watch (while on air) and Show in guide, both handed to [onResult] with the watch flag. Back and
 * the Back pill call [onClose]. [memory] restores the query and filters last used for the same
 * connection, and [onMemoryChange] receives them after every change.
 */
@Composable
fun EpgSearchScreen(
    deps: TvEpgSearchDeps,
    connectionId: ConnectionId,
    categories: List<LiveCategoryRow>,
    onResult: (EpgSearchResultItem, Boolean) -> Unit,
    onClose: () -> Unit,
    memory: EpgSearchMemory? = null,
    onMemoryChange: (EpgSearchMemory) -> Unit = {},
) {
    val colors = ForgeCinematicColors
    val scope = rememberCoroutineScope()
    // Keyed on deps only, so a change of connection reuses the same presenter and reaches it
    // through open in the DisposableEffect below. The presenter is given this composition's
    // coroutine scope.
    val presenter = remember(deps) { EpgSearchPresenter(deps.engine, deps.channels, scope) }
    // Memory saved for a different connection is ignored, so that connection starts with an empty
    // query and default filters.
    val restored = memory?.takeIf { it.connectionId == connectionId }
    // Keyed on connectionId, so switching connection resets query, filters and typing to what was
    // restored for the new connection.
    val query = remember(connectionId) { mutableStateOf(restored?.query.orEmpty()) }
    val filters = remember(connectionId) { mutableStateOf(restored?.filters ?: EpgSearchFilters()) }
    // Set by each keystroke and cleared once the presenter has left Searching, so a running text
    // search reads "Keep typing…" rather than "Searching…".
    var typing by remember(connectionId) { mutableStateOf(false) }
    // Runs on first composition and whenever the presenter or connection changes. It opens the
    // connection, then replays the current query and filters in that order, so the presenter works
    // from the restored state. Compose runs the disposable from EpgSearchPresenterDisposable when
    // the effect leaves or restarts.
    DisposableEffect(presenter, connectionId) {
        presenter.open(connectionId)
        presenter.setQuery(query.value)
        presenter.setFilters(filters.value)
        EpgSearchPresenterDisposable(presenter)
    }
    val uiState by presenter.state.collectAsState()
    // Relaunches for each new state. Any state other than Searching ends typing, so once results,
    // an empty answer or an error arrive the typing message is gone.
    LaunchedEffect(uiState) {
        if (uiState != EpgSearchUiState.Searching) typing = false
    }
    // Starts as null and is loaded once per deps and connection pair. Until it arrives, days are
    // computed from null coverage.
    val coverage by produceState<EpgCoverage?>(null, deps, connectionId) {
        value = deps.coverage(connectionId)
    }
    // Read once here and refreshed on each minute tick below. Row status, progress bars, the
    // detail's actions and the day list all read this value, so between ticks they can lag the
    // real time by up to 60 s.
    val clock = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Every 60_000 ms the clock is bumped and the presenter revalidates. The loop ends when the
    // effect is cancelled, either because the screen leaves composition or because the presenter
    // changes and the effect restarts.
    LaunchedEffect(presenter) {
        while (isActive) {
            delay(60_000)
            clock.longValue = System.currentTimeMillis()
            presenter.revalidate()
        }
    }
    // Recomputed when coverage arrives and on every minute tick, so the offered days follow the
    // current time.
    val days = remember(coverage, clock.longValue) { epgSearchDays(coverage, clock.longValue) }
    // Each keystroke stores the text, sets typing, forwards the text to the presenter and reports
    // memory with the unchanged filters. The uiState effect above clears typing later.
    val changeQuery = { text: String ->
        query.value = text
        typing = true
        presenter.setQuery(text)
        onMemoryChange(EpgSearchMemory(connectionId, text, filters.value))
    }
    // Filter changes clear typing at once, so epgSearchView can show Searching rather than the
    // typing message. The new filters are then forwarded and reported together with the current
    // query.
    val applyFilters = { next: EpgSearchFilters ->
        filters.value = next
        typing = false
        presenter.setFilters(next)
        onMemoryChange(EpgSearchMemory(connectionId, query.value, next))
    }
    // A day that left the guide coverage is dropped from the filters.
    LaunchedEffect(days) {
        // reconciledWith gives the filters adjusted to the current days. applyFilters runs only
        // when the result differs, so an unchanged day list neither re-queries the presenter nor
        // reports memory.
        val reconciled = filters.value.reconciledWith(days)
        if (reconciled != filters.value) applyFilters(reconciled)
    }

    val context = LocalContext.current
    // The time format comes from the context and follows the device's 12- or 24-hour setting.
    val timeFormat = remember(context) { AndroidDateFormat.getTimeFormat(context) }
    // Built once from the default locale's best pattern for weekday, day of month and short month,
    // so the order and separators follow that locale.
    val dayFormat = remember {
        val locale = Locale.getDefault()
        SimpleDateFormat(AndroidDateFormat.getBestDateTimePattern(locale, "EEEd MMM"), locale)
    }
    val today = stringResource(R.string.epg_search_today)
    val tomorrow = stringResource(R.string.epg_search_tomorrow)
    val yesterday = stringResource(R.string.epg_search_yesterday)
    // Labels a day by its own start time, so dayOf always finds that day and returns Today,
    // Tomorrow, Yesterday or the formatted date.
    val dayLabel = { day: EpgSearchDay -> days.dayOf(dayFormat, today, tomorrow, yesterday, day.fromMillis) }
    val allLabel = stringResource(R.string.live_category_all)
    val favoritesLabel = stringResource(R.string.nav_favorites)
    val recentLabel = stringResource(R.string.live_category_recent)
    // Maps the live category rows to guide entries. The three built-in ids get their own kinds and
    // every other id counts as a provider category. The entries are rebuilt only when categories
    // changes.
    val categoryEntries = remember(categories) {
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

    // Focus starts on this requester when the screen opens. chipRequester marks the All chip,
    // which the field's move-down goes to, and actionRequester marks the detail's first action.
    val searchRequester = remember { FocusRequester() }
    val chipRequester = remember { FocusRequester() }
    val actionRequester = remember { FocusRequester() }
    // The focused result is tracked both by key and by index and reset per connection.
    // epgSearchFocusIndex resolves the pair against the current items to choose the detail item.
    val focusedKey = remember(connectionId) { mutableStateOf<String?>(null) }
    val focusedIndex = remember(connectionId) { mutableIntStateOf(0) }
    var dayPickerOpen by remember { mutableStateOf(false) }
    var categoryPickerOpen by remember { mutableStateOf(false) }
    // Incremented each time the category picker opens and passed to GuideCategorySelector as its
    // first argument.
    val categoryPickerGeneration = remember { mutableIntStateOf(0) }
    // Held at screen level, so the category list keeps its scroll position when the picker is
    // closed and reopened.
    val categoryListState = rememberLazyListState()

    // Requests focus for the search field once, when the screen first composes.
    LaunchedEffect(Unit) { searchRequester.requestAfterFrame() }
    // Disabled while either picker is open, so Back is left to the open picker instead of closing
    // the screen.
    BackHandler(enabled = !dayPickerOpen && !categoryPickerOpen) { onClose() }

    // items is taken from the state whatever its kind. results is non-null only for Results, and
    // otherwise its paging flags are read as false below.
    val items = epgSearchItems(uiState)
    val results = uiState as? EpgSearchUiState.Results
    // Re-checked when focus moves, the list size changes or a paging flag flips. loadMore is
    // called only when epgSearchShouldLoadMore agrees, given the focused index, the item count and
    // both flags.
    LaunchedEffect(focusedIndex.intValue, items.size, results?.hasMore, results?.loadingMore) {
        if (epgSearchShouldLoadMore(focusedIndex.intValue, items.size, results?.hasMore == true, results?.loadingMore == true)) {
            presenter.loadMore()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(0f to colors.bg, 1f to colors.bg0))
            .padding(horizontal = 28.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().height(EpgSearchLayout.HeaderHeightDp.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.epg_search_title),
                style = ForgeCinematicType.headline.copy(fontSize = 24.sp, lineHeight = 28.sp),
                maxLines = 1,
            )
            // Moving up from the field is cancelled, so focus stays put, and moving down goes to
            // the All chip. The field's identity includes the connection id.
            ForgeTvSearchField(
                value = query.value,
                onValueChange = changeQuery,
                label = stringResource(R.string.epg_search_field),
                identity = "epg-search-${connectionId.value}",
                tvFocusRequester = searchRequester,
                upFocusRequester = FocusRequester.Cancel,
                onFocused = {},
                onMoveDown = { chipRequester.requestFocus() },
                modifier = Modifier.weight(1f),
                cinematic = true,
            )
            ForgeGuidePill(stringResource(R.string.action_back), onClose)
        }
        Row(
            Modifier.fillMaxWidth().height(EpgSearchLayout.FilterHeightDp.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One pill per time filter. A click replaces only the time and keeps the day and
            // category. Only the All chip carries chipRequester.
            EpgSearchTimeChips.forEach { chip ->
                ForgeGuidePill(
                    stringResource(
                        when (chip) {
                            EpgSearchTimeFilter.ALL -> R.string.epg_search_filter_all
                            EpgSearchTimeFilter.ON_AIR -> R.string.epg_search_filter_on_air
                            EpgSearchTimeFilter.UPCOMING -> R.string.epg_search_filter_upcoming
                            EpgSearchTimeFilter.FINISHED -> R.string.epg_search_filter_finished
                        },
                    ),
                    { applyFilters(filters.value.copy(time = chip)) },
                    if (chip == EpgSearchTimeFilter.ALL) Modifier.focusRequester(chipRequester) else Modifier,
                    selected = filters.value.time == chip,
                )
            }
            Spacer(Modifier.width(10.dp))
            // A null day shows the Any day label. The pill is disabled when coverage offers no
            // days and is marked selected only while a day is chosen.
            val selectedDay = filters.value.selectedDay(days)
            ForgeGuidePill(
                selectedDay?.let(dayLabel) ?: stringResource(R.string.epg_search_any_day),
                { dayPickerOpen = true },
                enabled = days.isNotEmpty(),
                selected = selectedDay != null,
            )
            // A null category id, or one that matches no entry, shows All categories and leaves
            // the pill unselected.
            val selectedCategory = categoryEntries.firstOrNull { it.id == filters.value.categoryId }
            ForgeGuidePill(
                selectedCategory?.let { guideCategoryLabel(it, allLabel, favoritesLabel, recentLabel) }
                    ?: stringResource(R.string.epg_search_all_categories),
                {
                    // The generation is raised before the picker opens, so every opening passes
                    // the selector a new value.
                    categoryPickerGeneration.intValue += 1
                    categoryPickerOpen = true
                },
                selected = selectedCategory != null,
            )
        }
        // epgSearchView picks one view from the state, the typed query and the typing flag. Only
        // Results shows the list and detail; every other view is a message.
        when (epgSearchView(uiState, query.value, typing)) {
            EpgSearchView.Results -> Row(Modifier.fillMaxWidth().weight(1f), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The count caption appears only when total is non-null, and total also picks
                    // the plural form.
                    results?.total?.let { total ->
                        Text(
                            pluralStringResource(R.plurals.epg_search_results, total, total),
                            style = ForgeCinematicType.caption.copy(color = colors.text2, fontSize = 11.sp),
                        )
                    }
                    // Section headings per status, passed to each row's content so a group's first
                    // result can be headed.
                    val sectionLabels = mapOf(
                        EpgSearchStatus.ON_AIR to stringResource(R.string.epg_search_section_on_air),
                        EpgSearchStatus.UPCOMING to stringResource(R.string.epg_search_section_upcoming),
                        EpgSearchStatus.FINISHED to stringResource(R.string.epg_search_section_finished),
                    )
                    LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Rows are keyed by epgSearchKey, so a result keeps its place when more
                        // pages are appended. Each row's content gets the items, the clock, the
                        // day labels, both focus states and actionRequester.
                        items(
                            items.size,
                            key = EpgSearchResultKey({ _, item -> epgSearchKey(item) }, items),
                            contentType = EpgSearchResultContentType(items),
                        ) { index ->
                            EpgSearchResultItemContent(
                                items, items, sectionLabels, timeFormat, clock, days, dayFormat, today, tomorrow,
                                yesterday, focusedKey, focusedIndex, actionRequester,
                            )(this, index)
                        }
                    }
                    // While another page loads, a note shows below the list. A capped total adds
                    // its own note.
                    if (results?.loadingMore == true) EpgSearchNote(stringResource(R.string.epg_search_loading_more))
                    if (results?.totalIsCapped == true) EpgSearchNote(stringResource(R.string.epg_search_results_capped))
                }
                // Shows the item at the resolved focus index. getOrNull leaves the panel out when
                // that index falls outside the list, for example when items is empty. The offered
                // actions come from epgSearchActions with the clock and coverage.
                items.getOrNull(epgSearchFocusIndex(items, focusedKey.value, focusedIndex.intValue))?.let { item ->
                    EpgSearchDetail(
                        item, clock.longValue, timeFormat,
                        days.dayOf(dayFormat, today, tomorrow, yesterday, item.startMillis),
                        epgSearchActions(item, clock.longValue, coverage), actionRequester, onResult,
                        Modifier.width(EpgSearchLayout.DetailWidthDp.dp).fillMaxHeight(),
                    )
                }
            }
            EpgSearchView.Empty -> EpgSearchMessage(R.string.epg_search_empty_title, R.string.epg_search_empty_body)
            EpgSearchView.Typing -> EpgSearchMessage(null, R.string.epg_search_typing)
            EpgSearchView.Searching -> EpgSearchMessage(null, R.string.epg_search_searching)
            EpgSearchView.TooShort -> EpgSearchMessage(null, R.string.epg_search_too_short)
            EpgSearchView.NoResults -> EpgSearchMessage(R.string.epg_search_no_results_title, R.string.epg_search_no_results_body)
            EpgSearchView.NoGuide -> EpgSearchMessage(R.string.epg_search_no_guide_title, R.string.epg_search_no_guide_body)
            EpgSearchView.Locked -> EpgSearchMessage(R.string.epg_search_locked_title, R.string.epg_search_locked_body)
            // Only the error view offers an action: Retry, which calls presenter.retry.
            EpgSearchView.Error -> EpgSearchMessage(R.string.epg_search_error_title, R.string.epg_search_error_body) {
                ForgeGuidePill(stringResource(R.string.epg_search_retry), presenter::retry)
            }
        }
    }

    // Choosing a day closes the picker before applying the filter. The Any day entry passes null
    // to withDay, and dismissing changes nothing.
    if (dayPickerOpen) {
        EpgSearchDayPicker(
            days,
            filters.value.selectedDay(days),
            dayLabel,
            { day ->
                dayPickerOpen = false
                applyFilters(filters.value.withDay(day))
            },
            { dayPickerOpen = false },
        )
    }
    // Availability depends only on whether any entries exist. The current filter is preselected,
    // with a null id shown as All channels.
    if (categoryPickerOpen) {
        // All channels stands for no category filter.
        GuideCategorySelector(
            categoryPickerGeneration.intValue,
            categoryEntries,
            emptyMap(),
            if (categoryEntries.isEmpty()) {
                GuideCategoryAvailability.CategoriesEmpty
            } else {
                GuideCategoryAvailability.CategoriesAvailable
            },
            filters.value.categoryId ?: allChannelsCategory,
            categoryListState,
            { categoryPickerOpen = false },
            { categoryId ->
                categoryPickerOpen = false
                // Maps the choice back, so allChannelsCategory is stored as null and any other id
                // as it is. Time and day filters are kept.
                applyFilters(filters.value.copy(categoryId = categoryId.takeIf { it != allChannelsCategory }))
            },
        )
    }
}

/**
 * Label of the offered day that holds [millis]: today, tomorrow or yesterday by its offset, else
 * the formatted date, which a time outside every offered day gets too.
 */
internal fun List<EpgSearchDay>.dayOf(
    dayFormat: SimpleDateFormat,
    today: String,
    tomorrow: String,
    yesterday: String,
    millis: Long,
): String = when (firstOrNull { millis >= it.fromMillis && millis < it.toMillis }?.offsetFromToday) {
    // Each day covers fromMillis inclusive to toMillis exclusive, so a time equal to one day's
    // toMillis belongs to the next day. When several days match, the first in the list wins. An
    // offset such as 2 falls to else and gets the formatted date.
    0 -> today
    1 -> tomorrow
    -1 -> yesterday
    else -> dayFormat.format(Date(millis))
}

/** Heading above the first result of each status group. */
@Composable
internal fun EpgSearchSectionLabel(label: String, status: EpgSearchStatus) {
    // The heading is uppercased with the root locale, so its casing does not depend on the device
    // language. Its colour follows the status: the live colour, the accent colour or the dimmest
    // text colour.
    val colors = ForgeCinematicColors
    Text(
        label.uppercase(Locale.ROOT),
        modifier = Modifier.height(EpgSearchLayout.SectionHeightDp.dp).padding(top = 6.dp, start = 10.dp),
        style = ForgeCinematicType.eyebrow.copy(
            color = when (status) {
                EpgSearchStatus.ON_AIR -> colors.live
                EpgSearchStatus.UPCOMING -> colors.accent
                EpgSearchStatus.FINISHED -> colors.text3
            },
            fontSize = 10.sp,
            lineHeight = 12.sp,
        ),
        maxLines = 1,
    )
}

/**
 * One result: start time and day, title and channel, and the progress of a programme on air.
 * Gaining focus calls [onFocus]; a click calls [onRequestFocus], which moves on to the actions.
 */
@Composable
internal fun EpgSearchResultRow(
    item: EpgSearchResultItem,
    nowMillis: Long,
    timeFormat: DateFormat,
    dayLabel: String,
    onFocus: () -> Unit,
    onRequestFocus: () -> Unit,
) {
    val colors = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    // Uses the nowMillis passed in, so the on-air colour and progress change only when the
    // caller's clock ticks.
    val onAir = epgSearchLiveStatus(item, nowMillis) == EpgSearchStatus.ON_AIR
    Button(
        onClick = onRequestFocus,
        modifier = Modifier
            .fillMaxWidth()
            .height(EpgSearchLayout.RowHeightDp.dp)
            .onFocusChanged {
                // focused switches all text colours to the on-focus colour together. onFocus fires
                // only when focus is gained, not when it is lost.
                focused = it.isFocused
                if (it.isFocused) onFocus()
            },
        scale = ButtonDefaults.scale(1f, 1f),
        shape = ButtonDefaults.shape(RoundedCornerShape(6.dp)),
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = colors.text1,
            focusedContainerColor = colors.focus,
            focusedContentColor = colors.textOnFocus,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp),
    ) {
        Column(Modifier.width(EpgSearchLayout.TimeColumnDp.dp)) {
            // Focus takes precedence over on-air: a focused row uses the on-focus colour, an
            // unfocused row on air uses the live colour, and any other row uses the normal text
            // colour.
            Text(
                timeFormat.format(Date(item.startMillis)),
                style = ForgeCinematicType.label.copy(
                    color = if (focused) colors.textOnFocus else if (onAir) colors.live else colors.text1,
                    fontSize = 12.sp,
                ),
                maxLines = 1,
            )
            Text(
                dayLabel,
                style = ForgeCinematicType.caption.copy(color = if (focused) colors.textOnFocus else colors.text3, fontSize = 10.sp),
                maxLines = 1,
            )
        }
        Column(Modifier.weight(1f)) {
            Text(
                item.title,
                style = ForgeCinematicType.titleM.copy(color = if (focused) colors.textOnFocus else colors.text1, fontSize = 13.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When a channel number is known it is prefixed, as in "7 · name"; otherwise only the
            // channel name shows.
            Text(
                item.channelNumber?.let { "$it · ${item.channelName}" } ?: item.channelName,
                style = ForgeCinematicType.caption.copy(color = if (focused) colors.textOnFocus else colors.text2, fontSize = 11.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A small progress bar appears only when epgSearchProgress returns a value.
        epgSearchProgress(item, nowMillis)?.let { progress ->
            ForgeCinematicProgressBar(progress, Modifier.width(48.dp), color = colors.live)
        }
    }
}

/** The focused result in full, with the actions it offers; the first action takes [actionRequester]. */
@Composable
private fun EpgSearchDetail(
    item: EpgSearchResultItem,
    nowMillis: Long,
    timeFormat: DateFormat,
    dayLabel: String,
    actions: List<EpgSearchAction>,
    actionRequester: FocusRequester,
    onResult: (EpgSearchResultItem, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ForgeCinematicColors
    // status is computed from the same nowMillis as the progress bar and the ended note, so the
    // three agree.
    val status = epgSearchLiveStatus(item, nowMillis)
    Column(
        modifier
            .background(colors.surface1, RoundedCornerShape(ForgeCinematicShapes.card))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            item.channelNumber?.let { "$it · ${item.channelName}" } ?: item.channelName,
            style = ForgeCinematicType.caption.copy(color = colors.text2, fontSize = 11.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            item.title,
            style = ForgeCinematicType.titleM.copy(color = colors.text1, fontSize = 18.sp, lineHeight = 22.sp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        val start = timeFormat.format(Date(item.startMillis))
        // An upcoming programme shows only its start as "starts at"; on-air and finished ones show
        // start – stop, both in the device time format.
        Text(
            if (status == EpgSearchStatus.UPCOMING) {
                "$dayLabel · " + stringResource(R.string.epg_search_starts_at, start)
            } else {
                "$dayLabel · $start – ${timeFormat.format(Date(item.stopMillis))}"
            },
            style = ForgeCinematicType.label.copy(color = colors.text1, fontSize = 12.sp),
            maxLines = 1,
        )
        epgSearchProgress(item, nowMillis)?.let { progress ->
            ForgeCinematicProgressBar(progress, Modifier.fillMaxWidth(), color = colors.live)
        }
        if (status == EpgSearchStatus.FINISHED) {
            Text(
                stringResource(R.string.epg_search_ended_note),
                style = ForgeCinematicType.caption.copy(color = colors.text3, fontSize = 11.sp),
            )
        }
        // Subtitle and synopsis are joined and nulls skipped. When both are absent or blank the
        // join is blank and the no-synopsis text shows. Weight without fill lets this text shrink
        // so the action row below keeps its room.
        Text(
            listOfNotNull(item.subtitle, item.synopsis).joinToString("  —  ").ifBlank {
                stringResource(R.string.epg_search_no_synopsis)
            },
            modifier = Modifier.weight(1f, fill = false),
            style = ForgeCinematicType.body.copy(color = colors.text2, fontSize = 12.sp, lineHeight = 16.sp),
            overflow = TextOverflow.Ellipsis,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only index 0 carries actionRequester, so focus sent there lands on the first action.
            // Watch is emphasised and is the only action that passes true to onResult.
            actions.forEachIndexed { index, action ->
                ForgeGuidePill(
                    stringResource(
                        when (action) {
                            EpgSearchAction.WatchChannel -> R.string.epg_search_watch
                            EpgSearchAction.ShowInGuide -> R.string.epg_search_show_in_guide
                        },
                    ),
                    { onResult(item, action == EpgSearchAction.WatchChannel) },
                    if (index == 0) Modifier.focusRequester(actionRequester) else Modifier,
                    emphasis = action == EpgSearchAction.WatchChannel,
                )
            }
        }
    }
}

/** A state without results: an optional title, its explanation and an optional action. */
@Composable
private fun EpgSearchMessage(
    titleRes: Int?,
    bodyRes: Int,
    action: (@Composable () -> Unit)? = null,
) {
    // A minimum height and top padding keep each message in the same place, whichever view is
    // showing.
    Column(
        Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(top = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        titleRes?.let {
            Text(stringResource(it), style = ForgeCinematicType.titleM.copy(color = ForgeCinematicColors.text1, fontSize = 18.sp))
        }
        Text(stringResource(bodyRes), style = ForgeCinematicType.body.copy(color = ForgeCinematicColors.text2, fontSize = 13.sp))
        // Only the error view passes an action here.
        action?.invoke()
    }
}

@Composable
private fun EpgSearchNote(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp, start = 10.dp),
        style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text3, fontSize = 11.sp),
        maxLines = 1,
    )
}

/** Day choice: any day, then each day of the guide coverage; focus starts on the chosen one. */
@Composable
private fun EpgSearchDayPicker(
    days: List<EpgSearchDay>,
    selected: EpgSearchDay?,
    label: (EpgSearchDay) -> String,
    select: (EpgSearchDay?) -> Unit,
    dismiss: () -> Unit,
) {
    // chosen is attached to the Any day pill or to the selected day's pill, and focus is requested
    // once when the dialog opens.
    val chosen = remember { FocusRequester() }
    LaunchedEffect(Unit) { chosen.requestAfterFrame() }
    // The dialog's own Back handler dismisses it; the screen's handler is disabled while the
    // dialog is open.
    BackHandler { dismiss() }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { ForgeGuidePill(stringResource(R.string.guide_close), dismiss) },
        title = { Text(stringResource(R.string.epg_search_choose_day), style = ForgeCinematicType.titleL) },
        text = {
            LazyColumn(Modifier.heightIn(max = 310.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Any day always comes first and carries the focus requester when no day is
                // selected.
                item {
                    ForgeGuidePill(
                        stringResource(R.string.epg_search_any_day),
                        { select(null) },
                        Modifier.fillMaxWidth().then(if (selected == null) Modifier.focusRequester(chosen) else Modifier),
                        selected = selected == null,
                    )
                }
                // Days are keyed by fromMillis, and each item gets the label function, the
                // selection, the shared requester and select.
                items(
                    days.size,
                    key = EpgSearchDayPickerKey({ _, day -> day.fromMillis }, days),
                    contentType = EpgSearchDayPickerContentType(days),
                ) { index ->
                    EpgSearchDayPickerItem(days, label, selected, chosen, select)(this, index)
                }
            }
        },
        shape = RoundedCornerShape(ForgeTvShapes.medium),
        containerColor = ForgeCinematicColors.surface1,
    )
}
