/*
 * Checks the Xtream movie and series details loaders. Each must call player_api.php with the
 * numeric part of the given id and map the JSON info into details. Bad ids, rejected credentials
 * and empty answers must yield Failure or Unavailable.
 */
package com.melsazo.app.shared.catalog

import com.melsazo.app.shared.catalog.series.SeriesDetailsResult
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.XtreamSeriesDetailsLoader
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsResult
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.catalog.vod.XtreamVodMovieDetailsLoader
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs under Robolectric for the reason ConnectionProbeTest gives. */
@RunWith(RobolectricTestRunner::class)
class XtreamDetailsLoadersTest {
    @Test
    fun movieInfoIsRequestedByVodIdAndMapped() = runBlocking {
        val seen = mutableListOf<String>()
        // The description holds a control character, and duration is h:mm:ss text. rating is a
        // decimal string, backdrop_path an array, and container_extension upper case.
        val info = """{"info":{"o_name":"Orig","description":"Line\u0001 one","releasedate":"2014-07-01","duration":"01:02:03","genre":"Drama",
            "cast":"A, B","rating":"8.2","mpaa_rating":"PG","cover_big":"http://img/c.jpg","backdrop_path":["http://img/b1.jpg"],"youtube_trailer":"abc123"},
            "movie_data":{"name":"Title","container_extension":"MKV"}}"""
        val loader = XtreamVodMovieDetailsLoader(xtreamClient(mapOf("get_vod_info" to info), seen = seen))
        // The title comes from movie_data.name, so "Fallback" goes unused here.
        val details = (loader.details(xtreamProfile, VodMovieId("xtream-vod-12"), "Fallback") as VodMovieDetailsResult.Success).details
        // VodMovieId "xtream-vod-12" turns into vod_id=12 in the query.
        assertEquals("http://localhost:8080/player_api.php?username=u&password=p&action=get_vod_info&vod_id=12", seen.single())
        // The control character is removed, giving "Line one". 01:02:03 becomes 3600 + 120 + 3 =
        // 3723 seconds. The first backdrop entry is kept and "MKV" becomes "mkv".
        assertEquals(
            listOf("Title", "Orig", "Line one", 2014, 3_723L, "Drama", "A, B", 8.2, "PG", "http://img/c.jpg", "http://img/b1.jpg", "abc123", "mkv"),
            with(details) { listOf(title, originalTitle, plot, year, durationSeconds, genre, cast, rating, ageRating, posterUrl, backdropUrl, trailerReference, containerExtension) },
        )
        // The suffix "1a" is not a number, so the result is Failure.
        assertEquals(VodMovieDetailsResult.Failure, loader.details(xtreamProfile, VodMovieId("xtream-vod-1a"), "x"))
        val rejected = XtreamVodMovieDetailsLoader(xtreamClient(emptyMap(), mapOf("get_vod_info" to HttpStatusCode.Forbidden)))
        // A 403 answer also gives Failure.
        assertEquals(VodMovieDetailsResult.Failure, rejected.details(xtreamProfile, VodMovieId("xtream-vod-12"), "x"))
    }

    @Test
    fun seriesInfoIsRequestedBySeriesIdAndGroupedIntoSeasons() = runBlocking {
        val seen = mutableListOf<String>()
        // Season keys arrive out of order, and season "0" holds a string instead of a list.
        // Episode 11 has no title, and episode "x" has a non-numeric id.
        val info = """{"episodes":{"2":[{"id":"21","episode_num":"1","title":"Two-one","container_extension":"mp4","info":{"plot":"P","duration_secs":"600","movie_image":"http://img/e.jpg"}}],
            "1":[{"id":"12","season":1,"episode_num":2,"title":"One-two"},{"id":"11","season":"1","episode_num":"1"},{"id":"x","episode_num":"3"}],"0":"bad"}}"""
        val loader = XtreamSeriesDetailsLoader(xtreamClient(mapOf("get_series_info" to info), seen = seen))
        // The title is the "Show" argument, since the info JSON carries no name.
        val details = (loader.details(xtreamProfile, SeriesId("xtream-series-5"), "Show") as SeriesDetailsResult.Success).details
        assertEquals("http://localhost:8080/player_api.php?username=u&password=p&action=get_series_info&series_id=5", seen.single())
        assertEquals("Show", details.title)
        // Seasons come out ascending and episodes by number. Untitled episode 1 is called "Episode
        // 1", episode "x" is left out, and the non-list season "0" adds no season.
        assertEquals(listOf("Season 1" to listOf("Episode 1", "One-two"), "Season 2" to listOf("Two-one")), details.seasons.map { season -> season.displayName to season.episodes.map { it.title } })
        val episode = details.seasons.last().episodes.single()
        // Episode 21 has no season field, so season 2 comes from its map key, and duration_secs
        // "600" becomes 600.
        assertEquals(
            listOf("xtream-series-episode-21", 2, 1, "P", 600L, "mp4", "http://img/e.jpg"),
            with(episode) { listOf(id.value, seasonNumber, episodeNumber, plot, durationSeconds, containerExtension, thumbnailUrl) },
        )
        // A body without episodes gives Unavailable, while the 401 below gives Failure, which
        // keeps an empty answer apart from a failed request.
        assertEquals(SeriesDetailsResult.Unavailable, XtreamSeriesDetailsLoader(xtreamClient(mapOf("get_series_info" to "{}"))).details(xtreamProfile, SeriesId("xtream-series-5"), "Show"))
        val failing = XtreamSeriesDetailsLoader(xtreamClient(emptyMap(), mapOf("get_series_info" to HttpStatusCode.Unauthorized)))
        assertEquals(SeriesDetailsResult.Failure, failing.details(xtreamProfile, SeriesId("xtream-series-5"), "Show"))
    }
}
