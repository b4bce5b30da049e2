/*
 * Checks the progress rules for movies and series episodes against a Robolectric-backed
 * repository. It covers what gets kept, which write wins, where playback restarts, when an item
 * counts as watched and which episode continue-watching picks. Policy functions build records from
 * a position, a duration and a write stamp. The repository stores those records per connection and
 * hands them to vodMovieWatchedState and deriveSeriesContinueWatching.
 */
package com.melsazo.app.shared.preferences

import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.android.storage.AndroidVodPlaybackProgressRepository
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndex
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndexEntry
import com.melsazo.app.shared.preferences.series.SeriesEpisodeIndexKey
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressKey
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserStateKey
import com.melsazo.app.shared.preferences.series.deriveSeriesContinueWatching
import com.melsazo.app.shared.preferences.vod.VodMovieUserStateKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressKey
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.preferences.vod.vodMovieWatchedState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackProgressTest {
    private val home = ConnectionId.from("home")!!
    private val repository = AndroidVodPlaybackProgressRepository.createForTesting(ApplicationProvider.getApplicationContext(), "progress")
    /**
     * One hour in milliseconds, used as the duration of most items here.
     */
    private val hour = 3_600_000L
    private fun movie(id: String) = VodPlaybackProgressKey(home, VodMovieId(id))
    private fun episode(id: String) = SeriesEpisodePlaybackProgressKey(home, SeriesEpisodeId(id))

    @Test
    fun movieProgressResumeAndWatchedRules() = runBlocking {
        // Under 30 seconds nothing is kept.
        assertNull(VodPlaybackProgressPolicy.progress(movie("1"), 20_000, hour, 1))
        // The arguments are the key, the position in ms, the duration in ms and a write stamp that
        // orders competing writes.
        repository.upsert(VodPlaybackProgressPolicy.progress(movie("1"), 600_000, hour, 100)!!)
        // A write older than the stored one loses.
        repository.upsert(VodPlaybackProgressPolicy.progress(movie("1"), 900_000, hour, 50)!!)
        // The second write's stamp is 50, below the stored 100, so position 900_000 is dropped and
        // the resume point stays at 600_000.
        val resumable = repository.get(movie("1"))
        assertEquals(VodPlaybackStart.Resume(600_000), VodPlaybackProgressPolicy.start(resumable))
        assertEquals(WatchedState.InProgress, vodMovieWatchedState(resumable, null))

        // Two minutes left of a long movie counts as the end: it starts over and shows as watched.
        val nearEnd = repository.upsert(VodPlaybackProgressPolicy.progress(movie("2"), 1_080_000, 1_200_000, 200)!!)
        // 1_200_000 minus 1_080_000 leaves 120_000 ms, so movie 2 restarts from the beginning.
        // nearEnd is the record that upsert returned.
        assertEquals(VodPlaybackStart.Beginning, VodPlaybackProgressPolicy.start(repository.get(movie("2"))))
        assertEquals(WatchedState.Watched, vodMovieWatchedState(nearEnd, null))

        // An explicit mark outranks the resume point until it is taken back.
        val key = VodMovieUserStateKey(home, VodMovieId("1"))
        // markWatched and markUnwatched each return the new user state, which is passed here as
        // the second argument.
        assertEquals(WatchedState.Watched, vodMovieWatchedState(resumable, repository.markWatched(key)))
        assertEquals(WatchedState.InProgress, vodMovieWatchedState(resumable, repository.markUnwatched(key)))
        // Movie 2 was written at 200 and movie 1 at 100, so the newer one lists first.
        assertEquals(listOf("2", "1"), repository.list(home).map { it.key.movieId.value })
        assertEquals(emptyList<Any>(), repository.list(ConnectionId.from("kids")))
    }

    @Test
    fun episodeProgressAndTheEpisodeToContinue() = runBlocking {
        val series = SeriesId("s")
        fun progress(id: String, positionMs: Long, at: Long) =
            SeriesEpisodePlaybackProgressPolicy.progress(episode(id), positionMs, hour, at, seriesId = series)!!
        val index = SeriesEpisodeIndex(
            SeriesEpisodeIndexKey(home, series),
            listOf("e1", "e2", "e3").mapIndexed { order, id -> SeriesEpisodeIndexEntry(SeriesEpisodeId(id), 1, order + 1, order) },
            isComplete = true,
        )
        // Reads progress and user states from the repository again on every call, so each
        // assertion sees all earlier writes.
        suspend fun next() = deriveSeriesContinueWatching(
            index,
            repository.listEpisodesForConnection(home).associateBy { it.key.episodeId },
            repository.listEpisodeUserStates(home).associateBy { it.key.episodeId },
        )?.episodeId?.value

        assertNull(next())
        repository.upsertEpisode(progress("e1", 600_000, 10))
        repository.upsertEpisode(progress("e2", 300_000, 20))
        // e2 has the later stamp, 20 against 10, so it is the one to resume.
        assertEquals("e2", next())
        // Marking an episode watched drops its resume point; the newest other one is continued.
        repository.markEpisodeWatched(SeriesEpisodeUserStateKey(home, SeriesEpisodeId("e2")), series)
        // The stored progress for e2 is gone, and e1 at stamp 10 is now the newest left.
        assertNull(repository.getEpisode(episode("e2")))
        assertEquals("e1", next())
        // With nothing to resume, the first unwatched episode in order comes next.
        repository.upsertEpisode(progress("e1", hour, 30))
        // The position now equals the hour-long duration, so e1 is finished and e2 is watched.
        // That leaves e3 as the first unwatched episode in index order.
        assertEquals("e3", next())
        // With e3 marked as well, all three episodes are done and nothing is offered.
        repository.setSeriesEpisodesWatched(home, series, setOf(SeriesEpisodeId("e3")), watched = true)
        assertNull(next())
    }
}
