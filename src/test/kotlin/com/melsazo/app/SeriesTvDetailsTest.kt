/*
 * Renders SeriesTvDetailsView on a TV-sized Robolectric screen from hand-built Loaded states and
 * records what its callbacks receive when episode rows and season menus are used. It also checks
 * seasonFocusAfterContextMenu directly. The view takes its callbacks by position, so each test
 * passes no-ops except for the one it observes.
 */
package com.melsazo.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressKey
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SeriesTvDetailsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun episodeResumesItsSavedPositionUnlessItIsWatched() {
        // Both episodes get the same saved progress and differ only in watched state, so any
        // difference in how they start comes from that state.
        val watched = SeriesEpisode(SeriesEpisodeId("e1"), seasonNumber = 1, episodeNumber = 1, title = "Pilot")
        val begun = SeriesEpisode(SeriesEpisodeId("e2"), seasonNumber = 1, episodeNumber = 2, title = "Second")
        val connection = ConnectionId.from("c")!!
        // Each entry holds 120 000 of 1 800 000 ms, is not completed, and is keyed by the
        // connection and the episode.
        val progress = listOf(watched, begun).associate { episode ->
            episode.id to SeriesEpisodePlaybackProgress(
                SeriesEpisodePlaybackProgressKey(connection, episode.id),
                positionMs = 120_000,
                durationMs = 1_800_000,
                updatedAtMillis = 1,
                completed = false,
            )
        }
        val screen = SeriesDetailsScreen.Loaded(
            seriesId = SeriesId("s"),
            title = "Show",
            details = SeriesDetails(SeriesId("s"), "Show", seasons = listOf(SeriesSeason(1, "Season 1", listOf(watched, begun)))),
            selectedSeasonNumber = 1,
            playbackProgressByEpisodeId = progress,
            episodeWatchedStates = mapOf(watched.id to WatchedState.Watched, begun.id to WatchedState.InProgress),
        )
        // The seventh argument, the play callback, stores the start it is given under the
        // episode's id.
        val starts = mutableMapOf<SeriesEpisodeId, SeriesEpisodePlaybackStart>()
        compose.setContent {
            SeriesTvDetailsView(
                screen, null, {}, {}, { null }, { true }, { episode, start, _ -> starts[episode.id] = start },
                {}, {}, { _, _ -> }, { _, _ -> }, {}, {},
            )
        }
        // Rows are found by their label: E, the episode number, two spaces, then the title.
        compose.onNodeWithText("E1  Pilot").performClick()
        compose.onNodeWithText("E2  Second").performClick()
        // The watched episode starts from the beginning despite its saved 120 000 ms, while the
        // one in progress resumes there.
        assertEquals(
            mapOf(watched.id to SeriesEpisodePlaybackStart.Beginning, begun.id to SeriesEpisodePlaybackStart.Resume(120_000)),
            starts,
        )
    }

    @Test
    fun seasonMenuMarksAPartlyWatchedSeasonWatched() {
        val episode = SeriesEpisode(SeriesEpisodeId("e1"), seasonNumber = 1, episodeNumber = 1, title = "Pilot")
        // Season 1 is only partly watched, so its menu should offer marking it watched rather than
        // unwatched.
        val screen = SeriesDetailsScreen.Loaded(
            seriesId = SeriesId("s"),
            title = "Show",
            details = SeriesDetails(SeriesId("s"), "Show", seasons = listOf(SeriesSeason(1, "Season 1", listOf(episode)))),
            selectedSeasonNumber = 1,
            seasonWatchedStates = mapOf(1 to WatchedState.InProgress),
        )
        var marked: Pair<Int, Boolean>? = null
        compose.setContent {
            SeriesTvDetailsView(
                screen, null, {}, {}, { null }, { true }, { _, _, _ -> },
                {}, {}, { season, watched -> marked = season to watched }, { _, _ -> }, {}, {},
            )
        }
        // The season's label carries its episode count in brackets, and a long click opens the
        // season's menu.
        compose.onNodeWithText("Season 1 (1)").performSemanticsAction(SemanticsActions.OnLongClick)
        compose.onNodeWithText(ApplicationProvider.getApplicationContext<Context>().getString(R.string.cs_mark_season_watched)).performClick()
        // The tenth argument receives the season number and the watched flag chosen in the menu.
        assertEquals(1 to true, marked)
    }

    @Test
    fun seasonMenuHandsFocusBackToItsSeasonOrTheFirstStillListed() {
        // Focus goes back to the season the menu was opened on if it is still listed. Otherwise it
        // goes to the first listed season, and to none when no season is left.
        assertEquals(2, seasonFocusAfterContextMenu(2, listOf(1, 2, 3)))
        assertEquals(1, seasonFocusAfterContextMenu(4, listOf(1, 2, 3)))
        assertNull(seasonFocusAfterContextMenu(2, emptyList()))
    }
}
