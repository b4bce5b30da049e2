/*
 * Steps series playback one episode back or forward from a captured player position, keeping the
 * series, details and playback screens in step. run hands the snapshot's attempt, position and
 * duration to the playback presenter, along with callbacks that reselect the episode in the
 * details presenter, persist progress for the chosen direction, and write interim playback
 * screens. All state is shared through Compose MutableState holders passed in by the caller.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

private class EpisodeActionCoroutine(
    val previous: Boolean,
    val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    val snapshot: PlayerPositionSnapshot,
    val episode: SeriesEpisode,
    val seriesDetailsPresenter: SeriesDetailsPresenter,
    val seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
    val seriesDetailsSnapshot: MutableState<SeriesDetailsSnapshot?>,
    val seriesPresenter: SeriesPresenter,
    val seriesScreen: MutableState<SeriesScreen>,
    val seriesPlaybackScreen: MutableState<SeriesPlaybackScreen>,
) {
    /**
     * When previous is true, run calls previousEpisode, and otherwise nextEpisode; both calls get
     * identical arguments apart from the progress object.
     */
    suspend fun run() {
        val transition =
            if (previous) {
                // selectEpisode reselects episode.id, the episode held by this object, then sets
                // the details snapshot to null, so readers see null rather than a snapshot tied to
                // the replaced details screen.
                seriesPlaybackPresenter.previousEpisode(
                    attempt = snapshot.attempt,
                    positionMs = snapshot.positionMs,
                    durationMs = snapshot.durationMs,
                    episode = episode,
                    selectEpisode = {
                        seriesDetailsScreen.value = seriesDetailsPresenter.selectEpisode(
                            episode.id,
                        )
                        seriesDetailsSnapshot.value = null
                    },
                    persistProgress = PreviousEpisodeProgress(
                        seriesPresenter = seriesPresenter,
                        seriesDetailsPresenter = seriesDetailsPresenter,
                        seriesDetailsScreen = seriesDetailsScreen,
                        seriesScreen = seriesScreen,
                    ),
                    applyScreen = { seriesPlaybackScreen.value = it },
                )
            } else {
                // Mirrors the branch above, with NextEpisodeProgress in place of
                // PreviousEpisodeProgress.
                seriesPlaybackPresenter.nextEpisode(
                    attempt = snapshot.attempt,
                    positionMs = snapshot.positionMs,
                    durationMs = snapshot.durationMs,
                    episode = episode,
                    selectEpisode = {
                        seriesDetailsScreen.value = seriesDetailsPresenter.selectEpisode(
                            episode.id,
                        )
                        seriesDetailsSnapshot.value = null
                    },
                    persistProgress = NextEpisodeProgress(
                        seriesPresenter = seriesPresenter,
                        seriesDetailsPresenter = seriesDetailsPresenter,
                        seriesDetailsScreen = seriesDetailsScreen,
                        seriesScreen = seriesScreen,
                    ),
                    applyScreen = { seriesPlaybackScreen.value = it },
                )
            }
        // A null transition ends run here, leaving the playback screen as applyScreen last set it.
        transition ?: return
        // A transition whose screen is null also leaves the current playback screen unchanged.
        transition.screen?.let { seriesPlaybackScreen.value = it }
    }
}
