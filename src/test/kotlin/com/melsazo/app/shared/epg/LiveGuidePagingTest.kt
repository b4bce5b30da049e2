/*
 * Checks the guide presenter's time window and its channel paging against a Robolectric-backed
 * repository filled by parsing a small XMLTV guide. Each test first calls store. store opens a
 * repository generation, streams the parsed channels and programmes into it and then activates it
 * with a coverage range. Only after that does the test drive the presenter, which reads channel
 * pages from an in-memory source and programmes from the repository. Its clock is fixed twenty
 * minutes after NOW, and every window position follows from that offset.
 */
package com.melsazo.app.shared.epg

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.android.storage.AndroidEpgRepository
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guide grid's time window (earlier, later, now) and its channel pages. */
@RunWith(RobolectricTestRunner::class)
class LiveGuidePagingTest {
    /**
     * Backed by a named database file in the Robolectric application context.
     */
    private val repository = AndroidEpgRepository(ApplicationProvider.getApplicationContext<Context>(), "guide_paging_test.db")
    private val all = LiveCategoryId("all")

    /** Two channels with guide data, then twelve without: two pages of twelve. */
    private val channels = object : LiveGuideChannelSource {
        // Fourteen channels in all. The first two map to the guide's channel ids, and the other
        // twelve have no guide id.
        private val list = listOf(
            LiveGuideChannel(LiveChannelId("one"), "One", EpgChannelId.from("One.uk"), 1),
            LiveGuideChannel(LiveChannelId("two"), "Two", EpgChannelId.from("two.UK"), 2),
        ) + (3..14).map { LiveGuideChannel(LiveChannelId("c$it"), "C$it", null, it) }

        override suspend fun channelCount(categoryId: LiveCategoryId) = list.size
        // drop then take gives an empty list when startIndex is past the end.
        override suspend fun channels(categoryId: LiveCategoryId, startIndex: Int, maxCount: Int) =
            list.drop(startIndex).take(maxCount)
        // indexOfFirst gives -1 for a missing channel, and takeIf turns that into null.
        override suspend fun indexOf(categoryId: LiveCategoryId, channelId: LiveChannelId) =
            list.indexOfFirst { it.id == channelId }.takeIf { it >= 0 }
    }
    /**
     * At NOW plus twenty minutes the current half hour starts at NOW, so the window opens at NOW
     * minus one hour.
     */
    private val presenter = LiveGuidePresenter(channels, repository, EpgClock { NOW + 20 * 60_000L })

    private fun store() = runBlocking {
        // Inserts go into a new generation, which becomes visible only when activateGeneration
        // runs at the end.
        val generation = repository.beginGeneration(epgConnection)
        val sink = object : EpgParseSink {
            // Each parsed item is written as soon as it arrives, one item per call.
            override suspend fun onChannel(channel: EpgChannel) = repository.insertChannels(epgConnection, generation, listOf(channel))
            override suspend fun onProgramme(programme: EpgProgramme) = repository.insertProgrammes(epgConnection, generation, listOf(programme))
        }
        val guide = xmltv(
            listOf(
                listOf("One.uk", NOW - 2 * HOUR, NOW - HOUR, "Morning News", "Info"),
                listOf("One.uk", NOW - HOUR, NOW + HOUR, "Midday", "Info"),
                listOf("two.UK", NOW + 14 * HOUR, NOW + 16 * HOUR, "Film Night", "Movies"),
            ),
        )
        // The cast throws if the parse fails, so a broken guide stops the test here.
        val summary = (XmltvParser().parse(StringInput(guide), sink) as EpgParseResult.Success).summary
        // Coverage runs from NOW to twelve hours later, and the parse summary is stored with it.
        repository.activateGeneration(epgConnection, generation, NOW, NOW + 12 * HOUR, summary)
    }

    private class StringInput(private var text: String?) : EpgXmlInput {
        /**
         * also returns the old text before clearing it. The first read therefore yields the whole
         * guide, and every later read yields null.
         */
        override suspend fun readChunk(): String? = text.also { text = null }
    }

    /**
     * Casts so tests can read Loaded fields. Any other state fails with ClassCastException.
     */
    private fun LiveGuideUiState.loaded() = this as LiveGuideUiState.Loaded

    @Test
    fun windowMovesBySixHoursWithinTheCoverageAndNowReturns() = runBlocking {
        store()
        // Opens on the current half hour less one hour, six hours wide.
        val opened = presenter.open(epgConnection, all).loaded()
        assertEquals(NOW - HOUR, opened.visibleWindowStartMillis)
        assertEquals(NOW + 5 * HOUR, opened.visibleWindowEndMillis)
        assertTrue(opened.hasEarlierTime && opened.hasLaterTime)
        // A programme ending at the window start is left out.
        assertEquals(listOf("Midday"), opened.rows[0].programmes.map { it.title })

        // One step back moves the window six hours, to NOW minus 7h. No earlier time is offered
        // from there, and Morning News, which ends at NOW minus 1h, now falls inside the window.
        val earlier = presenter.backward().loaded()
        assertEquals(NOW - 7 * HOUR, earlier.visibleWindowStartMillis)
        assertFalse(earlier.hasEarlierTime)
        assertTrue(earlier.rows[0].programmes.map { it.title }.contains("Morning News"))

        // Three forward steps of six hours take the start from NOW minus 7h to NOW plus 11h, with
        // the end at NOW plus 17h. No later time remains. Row 1 (channel two) then shows only Film
        // Night, which runs from 14h to 16h after NOW.
        presenter.forward()
        presenter.forward()
        val later = presenter.forward().loaded()
        assertEquals(NOW + 11 * HOUR, later.visibleWindowStartMillis)
        assertFalse(later.hasLaterTime)
        assertEquals(listOf("Film Night"), later.rows[1].programmes.map { it.title })

        // now goes back to the opening start whatever moves came before.
        assertEquals(NOW - HOUR, presenter.now().loaded().visibleWindowStartMillis)
    }

    @Test
    fun pagesHoldTwelveChannelsAndStopAtTheEnds() = runBlocking {
        store()
        val first = presenter.open(epgConnection, all).loaded()
        assertEquals(12, first.rows.size)
        assertTrue(first.hasNextPage)
        assertFalse(first.hasPreviousPage)

        val second = presenter.nextPage().loaded()
        assertEquals(12, second.pageStart)
        assertEquals(listOf("C13", "C14"), second.rows.map { it.channelName })
        assertFalse(second.hasNextPage)
        assertTrue(second.hasPreviousPage)
        // nextPage on the last page keeps pageStart at 12.
        assertEquals(12, presenter.nextPage().loaded().pageStart)

        assertEquals(0, presenter.previousPage().loaded().pageStart)
        // previousPage on the first page keeps pageStart at 0.
        assertEquals(0, presenter.previousPage().loaded().pageStart)
        // The time window is kept while paging.
        assertEquals(NOW - HOUR, presenter.current().loaded().visibleWindowStartMillis)
    }
}
