/*
 * Runs EpgSyncService end to end. A mock server returns a gzipped XMLTV guide, the service parses
 * it into AndroidEpgRepository, and EpgChannelMatcher links live channels to its ids. Mutable now,
 * status and body fields let the second test step the clock and change the server's answer between
 * syncs. requests counts the downloads actually made.
 */
package com.melsazo.app.shared.epg

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.melsazo.app.shared.android.storage.AndroidEpgRepository
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.catalog.live.LiveChannel
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.live.LivePlaybackReference
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repository = AndroidEpgRepository(context, "epg_sync_test.db")
    /**
     * The clock given to the service reads this field, so tests move time by assigning it.
     */
    private var now = NOW
    private var requests = 0
    private var status = HttpStatusCode.OK
    /**
     * The guide includes a programme for an unknown channel id and a zero-length slot at NOW + 1
     * h.
     */
    private var body = gzip(
        xmltv(
            listOf(
                listOf("One.uk", NOW - HOUR, NOW + HOUR, "News", "Info"),
                listOf("two.UK", NOW, NOW + 8 * HOUR, "Film", "Movies"),
                listOf("missing", NOW, NOW + HOUR, "Orphan", "x"),
                listOf("One.uk", NOW + HOUR, NOW + HOUR, "Empty slot", "x"),
            ),
        ),
    )
    private val client = HttpClient(MockEngine { requests += 1; respond(body, status) })
    private val sync = EpgSyncService(OneProfileRepository, EpgSourceResolver(OneProfileRepository), KtorEpgDownloader(client), repository, EpgClock { now })

    /**
     * Points temporary files at the context cache directory before each test, ahead of any sync.
     */
    @Before
    fun configureTempFiles() = EpgAndroidTempFiles.configure(context.cacheDir)

    /**
     * Builds a live channel named after its id, where only the EPG id varies between calls.
     */
    private fun live(id: String, epgId: String?) =
        LiveChannel(LiveChannelId(id), id, LiveCategoryId("g"), null, EpgChannelId.from(epgId), null, false, null, LivePlaybackReference.XtreamLiveReference(1, null))

    @Test
    fun gzippedGuideIsParsedStoredAndMatchedExactlyThenIgnoringCase() = runBlocking {
        val updated = sync.sync(epgConnection) as EpgSyncResult.Updated
        // The summary is compared as a whole for the guide above, orphan and empty slot included.
        assertEquals(EpgParseSummary(2, 0, 3, 1, 1), updated.cache.summary)
        val channels = repository.channels(epgConnection)
        assertEquals(listOf("One.uk", "two.UK"), channels.map { it.id.value })
        assertEquals("One", channels.first().displayNames.single().value)
        // At NOW, News is current and there is no next programme, because the zero-length slot at
        // NOW + 1 h is not offered.
        val pair = repository.currentAndNext(epgConnection, EpgChannelId.from("One.uk")!!, NOW)
        assertEquals("News" to null, pair.current?.title?.value to pair.next?.title?.value)

        // "exact" matches by identical id and "folded" only after trimming and ignoring case.
        // "three" has no guide channel and " " is blank, so the summary counts one, one and two.
        val match = EpgChannelMatcher().match(
            listOf(live("exact", "One.uk"), live("folded", " TWO.uk "), live("none", "three"), live("blank", " ")),
            channels,
        )
        assertEquals("One.uk", match.epgIdFor(LiveChannelId("exact"))?.value)
        assertEquals("two.UK", match.epgIdFor(LiveChannelId("folded"))?.value)
        assertEquals(EpgMatchSummary(exactMatches = 1, fallbackMatches = 1, unmatched = 2, ambiguous = 0), match.summary)
        // "ab" folds to both "AB" and "Ab", so it counts as ambiguous.
        val ambiguous = EpgChannelMatcher().match(listOf(live("a", "ab")), listOf("AB", "Ab").map { EpgChannel(EpgChannelId.from(it)!!, emptyList(), null) })
        assertEquals(1, ambiguous.summary.ambiguous)
    }

    @Test
    fun freshGuidesAreKeptUntilExpiryOrShortCoverageAndFailuresBackOff() = runBlocking {
        assertTrue(sync.sync(epgConnection) is EpgSyncResult.Updated)
        now = NOW + 2 * HOUR
        // Two hours later the cached guide is fresh, and no request is made.
        assertTrue(sync.sync(epgConnection) is EpgSyncResult.FreshCache)
        assertEquals(1, requests)
        // Programmes end at NOW + 8 h: under three hours ahead counts as exhausted, retried hourly.
        now = NOW + 5 * HOUR + 1
        assertTrue(sync.sync(epgConnection) is EpgSyncResult.Updated)
        assertEquals(2, requests)
        now += 30 * 60_000L
        assertTrue(sync.sync(epgConnection) is EpgSyncResult.FreshCache)
        // Past the 12 h freshness a new download is made; its failure keeps the old guide.
        status = HttpStatusCode.InternalServerError
        now = NOW + 18 * HOUR
        // The 500 answer is reported as HTTP while the stale guide stays available.
        assertEquals(EpgDownloadError.HTTP, (sync.sync(epgConnection) as EpgSyncResult.StaleAvailable).error)
        assertEquals(3, requests)
        now += 10 * 60_000L
        // Ten minutes later the service does not retry, so the request count stays at three.
        assertTrue(sync.sync(epgConnection) is EpgSyncResult.StaleAvailable)
        assertEquals(3, requests)
        status = HttpStatusCode.OK
        // forceRefresh skips that wait and downloads again.
        assertTrue(sync.sync(epgConnection, forceRefresh = true) is EpgSyncResult.Updated)
        assertEquals(4, requests)
    }
}
