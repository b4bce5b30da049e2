/*
 * Tests two guide functions against a fixed clock. guideSpotlight picks the programme for a focus
 * node, taking the focused cell, else the channel's airing programme, or the remembered grid cell
 * when focus is on the header, and reports its status, minutes and progress. guideVisualProgrammes
 * clips, orders and widens programme blocks to fit a time window.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.LiveGuideProgramme
import com.melsazo.app.shared.epg.LiveGuideRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The guide's spotlight panel and the programme blocks laid out in its grid. */
class GuideCinematicModelTest {
    private val minute = 60_000L
    private val now = 1_000 * minute
    private val one = LiveChannelId("one")

    private fun programme(id: String, start: Long, stop: Long) =
        LiveGuideProgramme(id, id, start, stop, null, null)

    /**
     * live stops 20 s short of 30 minutes after now, so its time left is not a whole minute; next
     * starts 45 minutes ahead, leaving a gap after live.
     */
    private val row = LiveGuideRow(
        one, "One",
        listOf(
            programme("past", now - 60 * minute, now - 30 * minute),
            programme("live", now - 30 * minute, now + 30 * minute - 20_000),
            programme("next", now + 45 * minute, now + 90 * minute),
        ),
    )

    @Test
    fun spotlightFollowsTheFocusedCellAndFallsBackToTheAiringProgramme() {
        // Channel focus carries no programme id, so the spotlight takes the programme on air at
        // now.
        val onChannel = guideSpotlight(GuideFocusNode(GuideFocusZone.Channel, one), null, listOf(row), now)!!
        assertEquals("live", onChannel.programme?.id)
        assertEquals(GuideSpotlightStatus.OnAir, onChannel.status)
        // 29 min 40 s left shows as 30, and the programme is half done.
        assertEquals(30, onChannel.minutes)
        // 30 minutes elapsed over a 59 min 40 s run is about 0.503, inside the 0.01 tolerance.
        assertEquals(0.5f, onChannel.progress!!, 0.01f)

        val upcoming = guideSpotlight(GuideFocusNode(GuideFocusZone.Programme, one, "next"), null, listOf(row), now)!!
        assertEquals(GuideSpotlightStatus.Upcoming, upcoming.status)
        // For an upcoming programme the minutes count to its start, and there is no progress yet.
        assertEquals(45, upcoming.minutes)
        assertNull(upcoming.progress)
        val ended = guideSpotlight(GuideFocusNode(GuideFocusZone.Programme, one, "past"), null, listOf(row), now)!!
        assertEquals(GuideSpotlightStatus.Ended, ended.status)

        // Header focus shows the remembered grid cell, and nothing without one.
        val header = GuideFocusNode(GuideFocusZone.HeaderNow)
        // The remembered node is an Empty cell on channel one, yet the spotlight still resolves
        // that channel's airing programme.
        assertEquals("live", guideSpotlight(header, GuideFocusNode(GuideFocusZone.Empty, one), listOf(row), now)?.programme?.id)
        assertNull(guideSpotlight(header, null, listOf(row), now))
    }

    @Test
    fun blocksStayOrderedInsideTheWindowWithAMinimumWidth() {
        val start = now
        val end = now + 180 * minute
        // The window is 180 minutes with a 5-minute minimum width; the input is unordered and
        // includes one programme ending exactly at the window start.
        val blocks = guideVisualProgrammes(
            listOf(
                programme("b", start + 10 * minute, start + 11 * minute),
                programme("a", start - 30 * minute, start + 10 * minute),
                programme("gone", start - 60 * minute, start),
                programme("c", start + 11 * minute, end + 60 * minute),
            ),
            start, end, 5 * minute,
        )
        // gone, which stops at the window start, is dropped, and the rest come back sorted by
        // start.
        assertEquals(listOf("a", "b", "c"), blocks.map { it.id })
        // a starts 30 minutes before the window and is clipped to its start.
        assertEquals(start, blocks[0].startMillis)
        // The one-minute block is widened to five and the next one starts after it.
        assertEquals(start + 15 * minute, blocks[1].stopMillis)
        assertEquals(start + 15 * minute, blocks[2].startMillis)
        // c overruns the window by an hour and is cut at its end.
        assertEquals(end, blocks[2].stopMillis)
    }
}
