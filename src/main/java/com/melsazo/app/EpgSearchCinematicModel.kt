/*
 * Maps EPG search UI state, query and typing flag to a view mode, and derives day chips, filter
 * scopes, result status, actions, focus and paging decisions. Day chips step through guide
 * coverage by calendar day in a given time zone. A chosen day is stored in the filters as its
 * exact from/to pair, so withDay, selectedDay and reconciledWith depend on matching bounds.
 * epgSearchKey identifies rows so focus can survive list changes. Every function computes its
 * result from its arguments alone.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.EpgCoverage
import com.melsazo.app.shared.epg.search.EpgSearchFilters
import com.melsazo.app.shared.epg.search.EpgSearchResultItem
import com.melsazo.app.shared.epg.search.EpgSearchStatus
import com.melsazo.app.shared.epg.search.EpgSearchText
import com.melsazo.app.shared.epg.search.EpgSearchTimeFilter
import com.melsazo.app.shared.epg.search.EpgSearchUiState
import com.melsazo.app.shared.epg.search.EpgSearchUnavailable

import java.util.Calendar
import java.util.TimeZone

/** Pure view-model helpers for EPG search: view state, day chips, filters and result rows. */
fun epgSearchView(
    state: EpgSearchUiState,
    query: String,
    typing: Boolean,
): EpgSearchView = when (state) {
    // A non-blank query shows Typing while typing; a blank query shows Empty even mid-typing.
    EpgSearchUiState.Idle -> if (typing && query.isNotBlank()) EpgSearchView.Typing else EpgSearchView.Empty
    EpgSearchUiState.Searching -> if (typing) EpgSearchView.Typing else EpgSearchView.Searching
    is EpgSearchUiState.Results -> if (state.items.isEmpty()) EpgSearchView.NoResults else EpgSearchView.Results
    is EpgSearchUiState.Unavailable -> when (state.reason) {
        EpgSearchUnavailable.FAILED, EpgSearchUnavailable.STALE -> EpgSearchView.Error
        EpgSearchUnavailable.NO_GUIDE -> EpgSearchView.NoGuide
        // The TooShort message appears only once typing stops.
        EpgSearchUnavailable.QUERY_TOO_SHORT -> if (typing) EpgSearchView.Typing else EpgSearchView.TooShort
        EpgSearchUnavailable.NEEDS_FILTER -> EpgSearchView.Empty
        EpgSearchUnavailable.LOCKED_OR_UNAVAILABLE -> EpgSearchView.Locked
    }
}

/**
 * The day loop stops at 21 chips even if coverage runs longer.
 */
const val EPG_SEARCH_MAX_DAYS = 21
/**
 * Rows from the loaded end at which the next page is requested, e.g. loaded 40 triggers from focus
 * index 34.
 */
const val EPG_SEARCH_PREFETCH_DISTANCE = 6

fun epgSearchItems(state: EpgSearchUiState): List<EpgSearchResultItem> =
    (state as? EpgSearchUiState.Results)?.items ?: emptyList()

/** One day per calendar day of the guide coverage, capped at three weeks. */
fun epgSearchDays(
    coverage: EpgCoverage?,
    nowMillis: Long,
    zone: TimeZone = TimeZone.getDefault(),
): List<EpgSearchDay> {
    // Missing, empty or inverted coverage yields no chips.
    if (coverage == null || coverage.maximumStopMillis <= coverage.minimumStartMillis) return emptyList()
    val today = nowMillis.startOfDay(zone)
    // The first chip starts at local midnight of the earliest start, so it may begin before that
    // start.
    var start = coverage.minimumStartMillis.startOfDay(zone)
    val result = mutableListOf<EpgSearchDay>()
    // A day whose start falls before the last stop gets a chip even if only partly covered.
    while (start < coverage.maximumStopMillis && result.size < EPG_SEARCH_MAX_DAYS) {
        // Stepping by calendar day keeps bounds on midnight across 23- or 25-hour days.
        val end = start.addDays(1, zone)
        // Offset is 0 for today, -1 for yesterday, 1 for tomorrow.
        result += EpgSearchDay(start, end, today.dayOffset(start, zone))
        start = end
    }
    return result
}

private fun Long.startOfDay(zone: TimeZone): Long = Calendar.getInstance(zone).apply {
    timeInMillis = this@startOfDay
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

private fun Long.addDays(days: Int, zone: TimeZone): Long = Calendar.getInstance(zone).apply {
    timeInMillis = this@addDays
    add(Calendar.DAY_OF_MONTH, days)
}.timeInMillis.startOfDay(zone)

private fun Long.dayOffset(target: Long, zone: TimeZone): Int {
    var cursor = this
    var offset = 0
    // Counts day steps between the two instants in either direction, capped at 400 steps each way.
    if (target >= cursor) while (cursor < target && offset < 400) {
        cursor = cursor.addDays(1, zone)
        offset++
    }
    else while (cursor > target && offset > -400) {
        cursor = cursor.addDays(-1, zone)
        offset--
    }
    return offset
}

/**
 * A null day clears both bounds.
 */
fun EpgSearchFilters.withDay(day: EpgSearchDay?): EpgSearchFilters = copy(
    fromMillis = day?.fromMillis,
    toMillis = day?.toMillis,
)

/**
 * Both bounds must match exactly; any other range selects no day.
 */
fun EpgSearchFilters.selectedDay(days: List<EpgSearchDay>): EpgSearchDay? = days.firstOrNull { day ->
    day.fromMillis == fromMillis && day.toMillis == toMillis
}

/** Never leaves a programme-time scope that does not correspond to an offered day. */
fun EpgSearchFilters.reconciledWith(days: List<EpgSearchDay>): EpgSearchFilters = when {
    (fromMillis == null && toMillis == null) || selectedDay(days) != null -> this
    else -> withDay(null)
}

val EpgSearchTimeChips: List<EpgSearchTimeFilter> = listOf(
    EpgSearchTimeFilter.ALL,
    EpgSearchTimeFilter.ON_AIR,
    EpgSearchTimeFilter.UPCOMING,
    EpgSearchTimeFilter.FINISHED,
)

/**
 * Each refinement group counts once, so the result is 0 to 4.
 */
fun EpgSearchFilters.activeRefinements(): Int =
    (if (time != EpgSearchTimeFilter.ALL) 1 else 0) +
        (if (fromMillis != null || toMillis != null) 1 else 0) +
        (if (categoryId != null) 1 else 0) +
        (if (favoritesOnly) 1 else 0)

fun epgSearchLiveStatus(item: EpgSearchResultItem, nowMillis: Long): EpgSearchStatus =
    when {
        // Start is inclusive and stop exclusive: a 20:00–21:00 programme is ON_AIR at 20:00 and
        // FINISHED at 21:00.
        item.startMillis <= nowMillis && item.stopMillis > nowMillis -> EpgSearchStatus.ON_AIR
        item.startMillis > nowMillis -> EpgSearchStatus.UPCOMING
        else -> EpgSearchStatus.FINISHED
    }

/**
 * Only ON_AIR items get a progress value; all others get null.
 */
fun epgSearchProgress(item: EpgSearchResultItem, nowMillis: Long): Float? =
    epgSearchLiveStatus(item, nowMillis)
        .takeIf { it == EpgSearchStatus.ON_AIR }
        ?.let { guideProgress(nowMillis, item.startMillis, item.stopMillis) }

internal fun epgSearchActions(
    item: EpgSearchResultItem,
    nowMillis: Long,
    coverage: EpgCoverage?,
): List<EpgSearchAction> = when (epgSearchLiveStatus(item, nowMillis)) {
    EpgSearchStatus.ON_AIR -> listOf(EpgSearchAction.WatchChannel, EpgSearchAction.ShowInGuide)
    EpgSearchStatus.UPCOMING -> listOf(EpgSearchAction.ShowInGuide)
    // Finished programmes ending at or before the coverage start get no actions; with null
    // coverage ShowInGuide is offered.
    EpgSearchStatus.FINISHED ->
        if (coverage != null && item.stopMillis <= coverage.minimumStartMillis) emptyList()
        else listOf(EpgSearchAction.ShowInGuide)
}

/**
 * Order is current first, then the result's category if visible, then all channels if visible or
 * when there is no current; distinct keeps the first of duplicates.
 */
fun epgSearchGuideCandidates(
    current: LiveCategoryId?,
    resultCategory: LiveCategoryId,
    visible: List<LiveCategoryId>,
    allChannels: LiveCategoryId,
): List<LiveCategoryId> =
    listOfNotNull(
        current,
        resultCategory.takeIf { it in visible },
        allChannels.takeIf { it in visible || current == null },
    ).distinct()

/**
 * Joins channel id and programme id with a pipe.
 */
fun epgSearchKey(item: EpgSearchResultItem): String = "${item.channelId.value}|${item.programmeId}"

fun epgSearchFocusIndex(
    items: List<EpgSearchResultItem>,
    focusedKey: String?,
    previousIndex: Int,
): Int = when {
    // -1 means nothing to focus.
    items.isEmpty() -> -1
    // If the key is gone, the previous index is clamped, e.g. 12 with 5 items gives 4.
    focusedKey != null -> items.indexOfFirst { epgSearchKey(it) == focusedKey }
        .takeIf { it >= 0 }
        ?: previousIndex.coerceIn(0, items.lastIndex)
    else -> previousIndex.coerceIn(0, items.lastIndex)
}

fun epgSearchQueryIsTooShort(query: String): Boolean =
    EpgSearchText.isTooShort(EpgSearchText.terms(query))

fun EpgSearchResultItem.guideTarget(): EpgSearchGuideTarget =
    EpgSearchGuideTarget(channelId, programmeId, startMillis, categoryId)

/**
 * Requires a focused row, more pages and no load in flight.
 */
fun epgSearchShouldLoadMore(
    focusedIndex: Int,
    loaded: Int,
    hasMore: Boolean,
    loadingMore: Boolean,
): Boolean = hasMore && !loadingMore && focusedIndex >= 0 && focusedIndex >= loaded - EPG_SEARCH_PREFETCH_DISTANCE
