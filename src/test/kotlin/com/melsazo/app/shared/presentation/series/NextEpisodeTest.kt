/*
 * Tests how SeriesPlaybackPresenter picks the episode to autoplay after the current one. A fake
 * resolver answers canResolve through the replaceable playable check and always fails to resolve.
 * Each case opens the presenter on home with a current episode, then asks autoplayEpisode for the
 * next episode, given a connection and the series details.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.playback.PlaybackResolutionError
import com.melsazo.app.shared.playback.PlaybackResolutionResult
import com.melsazo.app.shared.playback.SeriesPlaybackResolver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NextEpisodeTest {
    private val home = ConnectionId.from("home")!!
    private val show = SeriesId("show")
    /**
     * The default id is built from the season and number, for example s1e2.
     */
    private fun episode(season: Int, number: Int?, id: String = "s${season}e$number") =
        SeriesEpisode(SeriesEpisodeId(id), season, number, id)
    private val special = episode(0, 1)
    private val pilot = episode(1, 1)
    private val finale = episode(1, 2)
    private val opener = episode(2, 1)
    /**
     * Each season takes its number from its first episode, so every list passed in must be
     * non-empty.
     */
    private fun details(vararg seasons: List<SeriesEpisode>, truncated: Boolean = false) = SeriesDetails(
        seriesId = show,
        title = "Show",
        seasons = seasons.map { SeriesSeason(it.first().seasonNumber, "Season", it) },
        isTruncated = truncated,
    )
    private var playable: (SeriesEpisode) -> Boolean = { true }
    private val presenter = SeriesPlaybackPresenter(object : SeriesPlaybackResolver {
        override fun canResolve(episode: SeriesEpisode) = playable(episode)
        override suspend fun resolve(connectionId: ConnectionId, episode: SeriesEpisode) =
            PlaybackResolutionResult.Failure(PlaybackResolutionError.EPISODE_GENERIC)
    })

    private fun nextAfter(current: SeriesEpisode, details: SeriesDetails, connection: ConnectionId = home) = runBlocking {
        presenter.open(home, show, "Show", current)
        presenter.autoplayEpisode(connection, details)?.id?.value
    }

    @Test
    fun nextEpisodeFollowsSeasonsSkipsSpecialsAndStopsWhenUnsure() {
        val full = details(listOf(special), listOf(pilot, finale), listOf(opener))
        // Within a season the next number follows, so the pilot leads to s1e2. Below, the last
        // episode of season 1 leads to season 2, the last one overall gives null, and the season 0
        // special gives null.
        assertEquals("s1e2", nextAfter(pilot, full))
        assertEquals("s2e1", nextAfter(finale, full))
        assertNull(nextAfter(opener, full))
        assertNull(nextAfter(special, full))

        // Incomplete details, episodes without numbers, another connection or an unplayable
        // episode give no next episode.
        assertNull(nextAfter(finale, details(listOf(pilot, finale), listOf(opener), truncated = true)))
        // The truncated case above gives null even though s2e1 is listed. Here, one episode
        // without a number in the season is enough for null.
        assertNull(nextAfter(pilot, details(listOf(pilot, episode(1, null, "extra")))))
        // The presenter was opened on home, so asking for another connection gives null.
        assertNull(nextAfter(pilot, full, ConnectionId.from("kids")!!))
        playable = { it != finale }
        // With the finale unplayable, the pilot gets null rather than skipping ahead to s2e1.
        assertNull(nextAfter(pilot, full))
    }
}
