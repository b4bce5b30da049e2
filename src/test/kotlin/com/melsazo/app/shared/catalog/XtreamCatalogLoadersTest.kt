/*
 * Drives the Xtream live, VOD and series catalog loaders through xtreamClient, a mock client that
 * answers by action and records each requested URL in seen. The tests assert how loosely typed
 * JSON is mapped, including numeric strings, missing names and unknown categories. They also check
 * how HTTP statuses, malformed bodies and byte limits become result values, and how item caps and
 * the total timeout behave.
 */
package com.melsazo.app.shared.catalog

import com.melsazo.app.shared.catalog.live.LiveCatalogError
import com.melsazo.app.shared.catalog.live.LiveCatalogLimits
import com.melsazo.app.shared.catalog.live.LiveCatalogLoader
import com.melsazo.app.shared.catalog.live.LiveCatalogResult
import com.melsazo.app.shared.catalog.live.LivePlaybackReference
import com.melsazo.app.shared.catalog.live.uncategorizedCategory
import com.melsazo.app.shared.catalog.series.SeriesCatalogLimits
import com.melsazo.app.shared.catalog.series.SeriesLoadResult
import com.melsazo.app.shared.catalog.series.XtreamSeriesCatalogLoader
import com.melsazo.app.shared.catalog.vod.VodCatalogLimits
import com.melsazo.app.shared.catalog.vod.VodLoadResult
import com.melsazo.app.shared.catalog.vod.XtreamVodCatalogLoader
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs under Robolectric for the reason ConnectionProbeTest gives. */
@RunWith(RobolectricTestRunner::class)
class XtreamCatalogLoadersTest {
    /**
     * The second category has a numeric id and an empty name, so both id forms and the empty-name
     * case are covered.
     */
    private val liveCategories = """[{"category_id":"1","category_name":"News"},{"category_id":2,"category_name":""}]"""

    @Test
    fun liveChannelsTakeNumericStringsAndFillMissingFields() = runBlocking {
        val seen = mutableListOf<String>()
        // The first stream carries every field as a string. The second has a numeric id and a
        // category absent from the list. The third has no stream_id.
        val streams = """[{"stream_id":"7","name":"One","category_id":"1","epg_channel_id":"one.uk","num":"3","tv_archive":"1","tv_archive_duration":"2","container_extension":"m3u8"},
            {"stream_id":8,"category_id":"99"},{"name":"no id"}]"""
        val result = LiveCatalogLoader(xtreamClient(mapOf("get_live_categories" to liveCategories, "get_live_streams" to streams), seen = seen))
            .load(xtreamProfile) as LiveCatalogResult.Success
        // Categories are requested first, with the profile's credentials in the query string.
        assertEquals("http://localhost:8080/player_api.php?username=u&password=p&action=get_live_categories", seen.first())
        // The uncategorized category comes first. The next assertion shows that category 2, sent
        // with an empty name, is given the name "Uncategorized".
        assertEquals(listOf("uncategorized", "xtream-category-1", "xtream-category-2"), result.catalog.categories.map { it.id.value })
        assertEquals("Uncategorized", result.catalog.categories.last().name)
        val (one, eight) = result.catalog.channels
        // num "3" becomes order 3, tv_archive "1" becomes true, and tv_archive_duration "2"
        // becomes 2 catch-up hours.
        assertEquals(listOf("xtream-channel-7", "One", "xtream-category-1", "one.uk", 3, true, 2), listOf(one.id.value, one.name, one.categoryId.value, one.epgId?.value, one.order, one.catchUpAvailable, one.catchUpDurationHours))
        assertEquals(LivePlaybackReference.XtreamLiveReference(7, "m3u8"), one.playback)
        // With no name the channel is called "Channel 8". Category 99 is not in the category list,
        // so the channel falls back to the uncategorized id.
        assertEquals(listOf("Channel 8", uncategorizedCategory.id, null), listOf(eight.name, eight.categoryId, eight.epgId))
        // Only the entry without stream_id is skipped.
        assertEquals(1, result.summary.skippedEntries)
    }

    @Test
    fun liveLoadFailuresAreClassified() = runBlocking {
        // The only stream lacks stream_id, and with these bodies the default call below comes out
        // as MALFORMED_RESPONSE.
        val bodies = mapOf("get_live_categories" to liveCategories, "get_live_streams" to """[{"name":"x"}]""")
        suspend fun load(statuses: Map<String, HttpStatusCode> = emptyMap(), limits: LiveCatalogLimits = LiveCatalogLimits()) =
            LiveCatalogLoader(xtreamClient(bodies, statuses), limits).load(xtreamProfile)
        // 401 and 403 both map to CredentialsRejected, whichever of the two requests receives
        // them. A 404 is a plain HTTP failure.
        assertEquals(LiveCatalogResult.CredentialsRejected, load(mapOf("get_live_categories" to HttpStatusCode.Unauthorized)))
        assertEquals(LiveCatalogResult.CredentialsRejected, load(mapOf("get_live_streams" to HttpStatusCode.Forbidden)))
        assertEquals(LiveCatalogResult.Failure(LiveCatalogError.HTTP), load(mapOf("get_live_streams" to HttpStatusCode.NotFound)))
        assertEquals(LiveCatalogResult.Failure(LiveCatalogError.MALFORMED_RESPONSE), load())
        // A 10-byte cap is smaller than the liveCategories body, so the load stops with
        // LIMIT_EXCEEDED.
        assertEquals(LiveCatalogResult.Failure(LiveCatalogError.LIMIT_EXCEEDED), load(limits = LiveCatalogLimits(maxXtreamCategoriesBytes = 10)))
    }

    @Test
    fun moviesAreFilteredByCategoryAndCappedAsTruncated() = runBlocking {
        val seen = mutableListOf<String>()
        // Movie 1 has a padded name, an empty stream_icon next to a cover, and a 13-digit added
        // value. Movie 2 is in category 6, "x3" has a non-numeric id, and movie 4 lists extra
        // category ids.
        val movies = """[{"stream_id":"1","name":" A ","category_id":"5","stream_icon":"","cover":"http://img/a.jpg","rating":"7.5","year":"2001","added":"1700000000000"},
            {"stream_id":2,"category_id":"6"},{"stream_id":"x3","category_id":"5"},{"stream_id":"4","category_id":"5","category_ids":[5,9]}]"""
        val client = xtreamClient(mapOf("get_vod_categories" to """[{"category_id":"5","category_name":"Drama"},{"category_name":"no id"}]""", "get_vod_streams" to movies), seen = seen)
        val loader = XtreamVodCatalogLoader(client)
        // The category without an id is dropped, leaving only Drama.
        val categories = (loader.categories(xtreamProfile) as VodLoadResult.Success).catalog.categories
        assertEquals(listOf("Drama"), categories.map { it.name })
        val drama = (loader.movies(xtreamProfile, categories.single().id) as VodLoadResult.Success).catalog
        assertTrue(seen.last().endsWith("action=get_vod_streams"))
        // "A" is trimmed, "x3" is dropped, movie 2 is left out of Drama, and movie 4 gets the
        // fallback name "Movie 4".
        assertEquals(listOf("A", "Movie 4"), drama.movies.map { it.name })
        val first = drama.movies.first()
        // The empty stream_icon gives way to cover. An added value of 1700000000000 comes back as
        // 1_700_000_000, the same value the series test reads from a 10-digit field.
        assertEquals(listOf("http://img/a.jpg", "7.5", 2001, 1_700_000_000L), listOf(first.posterUrl, first.rating, first.year, first.providerAddedAt))
        // Of category_ids [5, 9], only 9 is listed as additional, since 5 is already the primary
        // category.
        assertEquals(setOf("xtream-vod-category-9"), drama.movies.last().additionalCategoryIds)
        // Query "a" finds "A" but not "Movie 4", so the search ignores case.
        assertEquals(listOf("A"), drama.moviesFor(categories.single().id, "a").map { it.name })
        // With maxMovies 1 and no category filter, one movie is kept and the catalog is flagged as
        // truncated.
        val capped = XtreamVodCatalogLoader(client, VodCatalogLimits(maxMovies = 1)).movies(xtreamProfile, null) as VodLoadResult.Success
        assertEquals(1 to true, capped.catalog.movies.size to capped.catalog.isTruncated)
        // A cut-off JSON body yields the single Failure value.
        assertEquals(VodLoadResult.Failure, XtreamVodCatalogLoader(xtreamClient(mapOf("get_vod_streams" to "[{"))).movies(xtreamProfile, null))
    }

    @Test
    fun aMovieLoadFailsOnceItsTotalTimeoutPassesEvenWithinTheRequestTimeout() = runBlocking {
        // Each response is delayed one second, ten times the total budget below.
        val slow = HttpClient(MockEngine { delay(1_000); respond("[]") })
        // The 10 s per-request limit would allow the delay, so only the 100 ms total timeout can
        // end the load.
        val timeouts = CatalogRequestTimeouts(catalogRequestTimeoutMillis = 10_000, catalogTotalTimeoutMillis = 100)
        assertEquals(VodLoadResult.Failure, XtreamVodCatalogLoader(slow, timeouts = timeouts).movies(xtreamProfile, null))
    }

    @Test
    fun seriesMergeRepeatedIdsAndFailOnRejectedCredentials() = runBlocking {
        // Series 3 appears twice, with categories 1 and 2. Series 4 has only an id.
        val series = """[{"series_id":"3","name":"S","category_id":"1","cover":"https://img/s.png","releaseDate":"2019-01-01","last_modified":"1700000000"},
            {"series_id":3,"category_id":"2"},{"series_id":"4"}]"""
        val loader = XtreamSeriesCatalogLoader(xtreamClient(mapOf("get_series" to series)))
        val catalog = (loader.series(xtreamProfile) as SeriesLoadResult.Success).catalog
        // The repeated id yields one entry, and series 4 gets the fallback name "Series 4".
        assertEquals(listOf("S", "Series 4"), catalog.series.map { it.name })
        val first = catalog.series.first()
        // releaseDate "2019-01-01" gives year 2019. The second occurrence's category 2 becomes an
        // additional category.
        assertEquals(listOf("https://img/s.png", 2019, 1_700_000_000L, setOf("xtream-series-category-2")), listOf(first.coverUrl, first.year, first.providerAddedAt, first.additionalCategoryIds))
        // A series without category_id is placed in the uncategorized series category.
        assertEquals("xtream-series-category-uncategorized", catalog.series.last().categoryId.value)
        val capped = XtreamSeriesCatalogLoader(xtreamClient(mapOf("get_series" to series)), SeriesCatalogLimits(maxSeries = 1)).series(xtreamProfile)
        assertTrue((capped as SeriesLoadResult.Success).catalog.isTruncated)
        // A 401 on get_series_categories makes categories() return Failure.
        val rejected = XtreamSeriesCatalogLoader(xtreamClient(emptyMap(), mapOf("get_series_categories" to HttpStatusCode.Unauthorized)))
        assertEquals(SeriesLoadResult.Failure, rejected.categories(xtreamProfile))
    }
}
