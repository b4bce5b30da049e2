/*
 * Runs EpgSearchEngine against an AndroidEpgRepository and a fixed two-channel source. store()
 * parses an XMLTV guide into a new generation and activates it, and until then searches report
 * NO_GUIDE. The tests check case and accent folding, matching through channel data, and statuses
 * from a clock fixed at NOW. They also check the time, day, category and favourite filters.
 */
package com.melsazo.app.shared.epg

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.android.storage.AndroidEpgRepository
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.search.EpgSearchChannel
import com.melsazo.app.shared.epg.search.EpgSearchChannelSource
import com.melsazo.app.shared.epg.search.EpgSearchEngine
import com.melsazo.app.shared.epg.search.EpgSearchField
import com.melsazo.app.shared.epg.search.EpgSearchFilters
import com.melsazo.app.shared.epg.search.EpgSearchOutcome
import com.melsazo.app.shared.epg.search.EpgSearchScope
import com.melsazo.app.shared.epg.search.EpgSearchStamp
import com.melsazo.app.shared.epg.search.EpgSearchStatus
import com.melsazo.app.shared.epg.search.EpgSearchTimeFilter
import com.melsazo.app.shared.epg.search.EpgSearchUnavailable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgSearchTest {
    /**
     * The test uses a database file of its own, separate from the one EpgSyncTest opens.
     */
    private val repository = AndroidEpgRepository(ApplicationProvider.getApplicationContext<Context>(), "epg_search_test.db")
    private val news = LiveCategoryId("news")

    private val channels = object : EpgSearchChannelSource {
        // isCurrent compares against this single stamp, so every snapshot stays current, and
        // changes never emits.
        private val stamp = EpgSearchStamp(epgConnection, null, 1, 1)
        // Only "One" is a favourite. "two" belongs to films and shows the name "Channel Two".
        private val all = listOf(
            EpgSearchChannel(LiveChannelId("one"), "One", EpgChannelId.from("One.uk"), news, 1, null, isFavorite = true),
            EpgSearchChannel(LiveChannelId("two"), "Channel Two", EpgChannelId.from("two.UK"), LiveCategoryId("films"), 2, null, isFavorite = false),
        )

        // A null category returns both channels; otherwise only those in that category.
        override suspend fun snapshot(connectionId: ConnectionId, categoryId: LiveCategoryId?) =
            EpgSearchScope(stamp, all.filter { categoryId == null || it.categoryId == categoryId })

        override fun isCurrent(stamp: EpgSearchStamp) = stamp == this.stamp
        override val changes: Flow<Unit> = emptyFlow()
    }
    /**
     * The clock always returns NOW, which fixes each programme's on-air, upcoming or finished
     * status.
     */
    private val engine = EpgSearchEngine(channels, repository, EpgClock { NOW })

    /**
     * The cast to Page makes any Unavailable outcome fail the test.
     */
    private fun titles(query: String, filters: EpgSearchFilters = EpgSearchFilters()) = runBlocking {
        (engine.search(epgConnection, query, filters) as EpgSearchOutcome.Page).items.map { it.title to it.status }
    }

    private fun store() = runBlocking {
        // The sink writes each channel and programme into the new generation as the parser emits
        // it. activateGeneration then publishes the generation with a window from NOW to NOW + 12
        // h and the parse summary.
        val generation = repository.beginGeneration(epgConnection)
        val sink = object : EpgParseSink {
            override suspend fun onChannel(channel: EpgChannel) = repository.insertChannels(epgConnection, generation, listOf(channel))
            override suspend fun onProgramme(programme: EpgProgramme) = repository.insertProgrammes(epgConnection, generation, listOf(programme))
        }
        // Relative to NOW, one programme on One has ended, one is on air and one starts 25 h
        // ahead. Film Night on the other channel starts in an hour.
        val guide = xmltv(
            listOf(
                listOf("One.uk", NOW - 2 * HOUR, NOW - HOUR, "Morning News", "Info"),
                listOf("One.uk", NOW - HOUR, NOW + HOUR, "Café news", "Info"),
                listOf("One.uk", NOW + 25 * HOUR, NOW + 26 * HOUR, "Late News", "Info"),
                listOf("two.UK", NOW + HOUR, NOW + 3 * HOUR, "Film Night", "Movies"),
            ),
        )
        val summary = (XmltvParser().parse(StringInput(guide), sink) as EpgParseResult.Success).summary
        repository.activateGeneration(epgConnection, generation, NOW, NOW + 12 * HOUR, summary)
    }

    private class StringInput(private var text: String?) : EpgXmlInput {
        /**
         * The method returns the whole text on the first call and null afterwards, which ends the
         * input.
         */
        override suspend fun readChunk(): String? = text.also { text = null }
    }

    @Test
    fun searchMatchesFoldedTextChannelNamesAndStatus() {
        // No guide exists before store() runs.
        assertEquals(EpgSearchOutcome.Unavailable(EpgSearchUnavailable.NO_GUIDE), runBlocking { engine.search(epgConnection, "news", EpgSearchFilters()) })
        store()
        // Upper-case "NEWS" finds all three news titles, and the expected order runs on air,
        // upcoming, finished.
        assertEquals(
            listOf("Café news" to EpgSearchStatus.ON_AIR, "Late News" to EpgSearchStatus.UPCOMING, "Morning News" to EpgSearchStatus.FINISHED),
            titles("NEWS"),
        )
        // "cafe" matches "Café", so accents are folded.
        assertEquals(listOf("Café news" to EpgSearchStatus.ON_AIR), titles("cafe"))
        // No title contains "two", so this match comes through the channel named "Channel Two"
        // with id two.UK.
        assertEquals(listOf("Film Night" to EpgSearchStatus.UPCOMING), titles("two"))
        // Limiting the fields to TITLE removes that channel-based match.
        assertEquals(emptyList<Any>(), titles("two", EpgSearchFilters(fields = setOf(EpgSearchField.TITLE))))
        // An empty query with no filter is refused instead of listing everything.
        assertEquals(EpgSearchOutcome.Unavailable(EpgSearchUnavailable.NEEDS_FILTER), runBlocking { engine.search(epgConnection, "", EpgSearchFilters()) })
    }

    @Test
    fun filtersNarrowByTimeDayCategoryAndFavourites() {
        store()
        assertEquals(listOf("Morning News"), titles("news", EpgSearchFilters(time = EpgSearchTimeFilter.FINISHED)).map { it.first })
        // An empty query is accepted once a filter is set.
        assertEquals(listOf("Café news"), titles("", EpgSearchFilters(time = EpgSearchTimeFilter.ON_AIR)).map { it.first })
        assertEquals(listOf("Film Night", "Late News"), titles("", EpgSearchFilters(time = EpgSearchTimeFilter.UPCOMING)).map { it.first })
        // Only Late News, at NOW + 25 h, starts inside this 24 to 48 h window.
        val tomorrow = EpgSearchFilters(fromMillis = NOW + 24 * HOUR, toMillis = NOW + 48 * HOUR)
        assertEquals(listOf("Late News"), titles("", tomorrow).map { it.first })
        assertEquals(listOf("Film Night"), titles("", EpgSearchFilters(categoryId = LiveCategoryId("films"))).map { it.first })
        // Channel One is the only favourite and carries three of the four programmes.
        assertEquals(3, titles("", EpgSearchFilters(favoritesOnly = true)).size)
    }
}
