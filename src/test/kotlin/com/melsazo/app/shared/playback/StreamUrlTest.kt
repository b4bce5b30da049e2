/*
 * Checks how the movie and episode resolvers build Xtream stream URLs from a connection profile
 * and a catalog item. Credentials go into path segments in percent-encoded form, and the numeric
 * stream id comes from the item id. The container extension is used only when it passes
 * validation, and ts is used otherwise. An item whose id lacks the Xtream prefix fails to resolve.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.domain.connection.ConnectionRepository
import com.melsazo.app.shared.domain.connection.ConnectionTimestamp
import com.melsazo.app.shared.domain.connection.ConnectionTimestamps
import com.melsazo.app.shared.domain.connection.ConnectionValidationResult
import com.melsazo.app.shared.domain.connection.XtreamConnectionDraft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class StreamUrlTest {
    private val home = ConnectionId.from("home")!!
    /**
     * The space in the username and the slash in the password show path encoding as %20 and %2F.
     */
    private val profile = (ConnectionProfileValidator.validateXtream(
        home,
        XtreamConnectionDraft("Home", "http://localhost:8080/", "john doe", "pa/ss"),
        ConnectionTimestamps(ConnectionTimestamp(1)),
    ) as ConnectionValidationResult.Valid).value
    /**
     * findById answers only for home; any other id gets null.
     */
    private val connections = object : ConnectionRepository {
        override suspend fun list() = listOf<ConnectionProfile>(profile)
        override suspend fun findById(id: ConnectionId) = profile.takeIf { id == home }
        override suspend fun save(profile: ConnectionProfile) = Unit
        override suspend fun delete(id: ConnectionId) = Unit
    }

    /**
     * Casts to Success and takes the URL out through useUrl. Any other result throws
     * ClassCastException.
     */
    private fun PlaybackResolutionResult.url() = (this as PlaybackResolutionResult.Success).source.useUrl { it }

    @Test
    fun movieUrlUsesAValidContainerExtensionElseTs() = runBlocking {
        val movies = VodPlaybackSourceResolver(connections)
        fun movie(extension: String?) = VodMovieDetails(VodMovieId("xtream-vod-42"), "Film", containerExtension = extension)
        // 42 is the number after the xtream-vod- prefix in the id.
        val base = "http://localhost:8080/movie/john%20doe/pa%2Fss/42"
        // The extension is trimmed and lowercased, so " MKV " becomes .mkv.
        assertEquals("$base.mkv", movies.resolve(home, movie(" MKV ")).url())
        assertEquals("$base.ts", movies.resolve(home, movie(null)).url())
        // An extension that carries query characters is rejected and replaced by ts, as a missing
        // one is.
        assertEquals("$base.ts", movies.resolve(home, movie("mp4?token=1")).url())
        // An id without the xtream-vod- prefix gives MOVIE_UNAVAILABLE.
        assertEquals(
            PlaybackResolutionResult.Failure(PlaybackResolutionError.MOVIE_UNAVAILABLE),
            movies.resolve(home, VodMovieDetails(VodMovieId("local-7"), "Film")),
        )
    }

    @Test
    fun episodeUrlUsesAValidContainerExtensionElseTs() = runBlocking {
        val episodes = SeriesPlaybackSourceResolver(connections)
        fun episode(extension: String?) =
            SeriesEpisode(SeriesEpisodeId("xtream-series-episode-7"), 1, 1, "Pilot", containerExtension = extension)
        // 7 is the number after the xtream-series-episode- prefix in the id.
        val base = "http://localhost:8080/series/john%20doe/pa%2Fss/7"
        assertEquals("$base.mp4", episodes.resolve(home, episode("mp4")).url())
        // An empty extension and a path-like one both fall back to ts.
        assertEquals("$base.ts", episodes.resolve(home, episode("")).url())
        assertEquals("$base.ts", episodes.resolve(home, episode("../x")).url())
    }
}
