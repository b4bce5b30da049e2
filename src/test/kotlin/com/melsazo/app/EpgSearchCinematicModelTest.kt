/*
 * Tests the pure helpers behind EPG search. They cover the day chips derived from guide coverage
 * in a local time zone, and filters that drop a day no longer offered. Also covered are a
 * programme's live status, actions and progress at a given instant, the choice of screen view from
 * state and typing, and the paging threshold. Every case uses the same fixed instant and time
 * zone, so results do not depend on the machine clock.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.EpgCoverage
import com.melsazo.app.shared.epg.search.EpgSearchFilters
import com.melsazo.app.shared.epg.search.EpgSearchResultItem
import com.melsazo.app.shared.epg.search.EpgSearchStatus
import com.melsazo.app.shared.epg.search.EpgSearchUiState
import com.melsazo.app.shared.epg.search.EpgSearchUnavailable
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EpgSearchCinematicModelTest {
    /**
     * One hour in milliseconds, the unit every time value here uses.
     */
    private val hour = 3_600_000L
    /**
     * A zone with a summer-time change right after now, so one listed day is shorter.
     */
    private val paris = TimeZone.getTimeZone("Europe/Paris")

    /** 2026-03-28T12:00+01:00; Paris moves to summer time the next night. */
    private val now = 1_774_695_600_000L

    /**
     * Builds a result whose stored status is always UPCOMING and whose duration is stop minus
     * start. The status tests show that live status comes from the times, not this field.
     */
    private fun item(start: Long, stop: Long) = EpgSearchResultItem(
        LiveChannelId("one"), LiveCategoryId("news"), "One", 1, null, "p", "News", null, null,
        start, stop, EpgSearchStatus.UPCOMING, stop - start, isFavorite = false,
    )

    @Test
    fun daysFollowLocalMidnightsAndStaleDaysLeaveTheFilters() {
        // From 30 hours before noon (06:00 yesterday) to 40 hours after (about 04:00 two days on),
        // the coverage touches four local days, -1 to 2.
        val coverage = EpgCoverage(1, now - 30 * hour, now + 40 * hour)
        val days = epgSearchDays(coverage, now, paris)
        assertEquals(listOf(-1, 0, 1, 2), days.map { it.offsetFromToday })
        // The summer-time day is 23 hours long and every day ends where the next begins.
        assertEquals(23 * hour, days[2].toMillis - days[2].fromMillis)
        assertTrue(days.zipWithNext().all { (a, b) -> a.toMillis == b.fromMillis })
        // Sixty days of coverage still gives only EPG_SEARCH_MAX_DAYS days.
        assertEquals(EPG_SEARCH_MAX_DAYS, epgSearchDays(EpgCoverage(1, now, now + 60 * 24 * hour), now, paris).size)
        // Without coverage there are no days to offer.
        assertTrue(epgSearchDays(null, now, paris).isEmpty())

        val tomorrow = EpgSearchFilters().withDay(days[2])
        assertEquals(days[2], tomorrow.selectedDay(days))
        // A filter whose day is still offered comes back unchanged.
        assertEquals(tomorrow, tomorrow.reconciledWith(days))
        // Keeping only days -1 and 0 removes tomorrow, so its time range is cleared rather than
        // kept.
        val gone = tomorrow.reconciledWith(days.take(2))
        assertNull(gone.fromMillis)
        assertNull(gone.toMillis)
    }

    @Test
    fun statusDecidesTheActionsAndFinishedBeforeTheGuideHasNone() {
        val coverage = EpgCoverage(1, now - 10 * hour, now + 10 * hour)
        // Start is inclusive: a programme starting exactly now is on air.
        assertEquals(EpgSearchStatus.ON_AIR, epgSearchLiveStatus(item(now, now + hour), now))
        // Stop is exclusive: one ending exactly now is finished.
        assertEquals(EpgSearchStatus.FINISHED, epgSearchLiveStatus(item(now - hour, now), now))
        assertEquals(
            listOf(EpgSearchAction.WatchChannel, EpgSearchAction.ShowInGuide),
            epgSearchActions(item(now - hour, now + hour), now, coverage),
        )
        // An upcoming programme can only be shown in the guide.
        assertEquals(listOf(EpgSearchAction.ShowInGuide), epgSearchActions(item(now + hour, now + 2 * hour), now, coverage))
        assertEquals(listOf(EpgSearchAction.ShowInGuide), epgSearchActions(item(now - 2 * hour, now - hour), now, coverage))
        // This programme ends exactly where coverage begins, so the guide cannot show it and no
        // action is offered.
        assertTrue(epgSearchActions(item(now - 12 * hour, now - 10 * hour), now, coverage).isEmpty())
        // One hour into a two-hour programme gives 0.5.
        assertEquals(0.5f, epgSearchProgress(item(now - hour, now + hour), now))
        // An upcoming programme has no progress.
        assertNull(epgSearchProgress(item(now + hour, now + 2 * hour), now))
    }

    @Test
    fun viewStateShowsTheEmptyResultAndWaitsForTypingToStop() {
        val empty = EpgSearchUiState.Results("zz", EpgSearchFilters(), emptyList(), hasMore = false, total = 0, totalIsCapped = false)
        // Finished results with no items for the typed query show NoResults.
        assertEquals(EpgSearchView.NoResults, epgSearchView(empty, "zz", typing = false))
        val one = empty.copy(items = listOf(item(now, now + hour)))
        assertEquals(EpgSearchView.Results, epgSearchView(one, "zz", typing = false))
        val tooShort = EpgSearchUiState.Unavailable(EpgSearchUnavailable.QUERY_TOO_SHORT)
        // A too-short query shows Typing while the user is still typing, and TooShort only once
        // typing stops.
        assertEquals(EpgSearchView.Typing, epgSearchView(tooShort, "z", typing = true))
        assertEquals(EpgSearchView.TooShort, epgSearchView(tooShort, "z", typing = false))
        assertEquals(EpgSearchView.Searching, epgSearchView(EpgSearchUiState.Searching, "news", typing = false))
        // Idle with an empty query is the Empty view.
        assertEquals(EpgSearchView.Empty, epgSearchView(EpgSearchUiState.Idle, "", typing = false))
        assertEquals(
            EpgSearchView.Locked,
            epgSearchView(EpgSearchUiState.Unavailable(EpgSearchUnavailable.LOCKED_OR_UNAVAILABLE), "news", typing = false),
        )
        // The next page is asked for once focus comes within six rows of the end.
        assertTrue(epgSearchShouldLoadMore(34, 40, hasMore = true, loadingMore = false))
        assertFalse(epgSearchShouldLoadMore(33, 40, hasMore = true, loadingMore = false))
        // A page already loading blocks another request, even at the last row.
        assertFalse(epgSearchShouldLoadMore(39, 40, hasMore = true, loadingMore = true))
    }
}
