/*
 * Switches series playback to the previous or next episode by passing the player's position
 * snapshot and the chosen episode to the playback presenter. Three things are passed in with it: a
 * callback that stops the player and reselects the episode in the details state, a completion hook
 * built for the chosen direction, and a listener that writes each emitted screen into
 * seriesPlaybackScreen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal suspend fun episodeAction(
    previous: Boolean,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    snapshot: PlayerPositionSnapshot,
    episode: SeriesEpisode,
    playerController: AndroidPlayerController,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    seriesDetailsSnapshot: MutableState<SeriesDetailsSnapshot?>,
    seriesPresenter: SeriesPresenter,
    seriesScreen: MutableState<SeriesScreen?>,
    seriesPlaybackScreen: MutableState<SeriesPlaybackScreen?>,
) {
    // The presenter is given this as beforePlayback rather than it being run here, so it runs only
    // if the presenter invokes it. It stops the player, moves the details screen to the chosen
    // episode and clears the details snapshot.
    val beforePlayback: () -> Unit = {
        playerController.stop()
        seriesDetailsScreen.value = seriesDetailsPresenter.selectEpisode(episode.id)
        seriesDetailsSnapshot.value = null
    }
    // Both branches pass the same snapshot fields and the same beforePlayback. Only the presenter
    // method and the completion hook change with the direction.
    val transition = if (previous) {
        seriesPlaybackPresenter.previousEpisode(
            attempt = snapshot.attempt,
            positionMs = snapshot.positionMs,
            durationMs = snapshot.durationMs,
            selectedEpisode = episode,
            beforePlayback = beforePlayback,
            markCompleted = previousEpisodeTransition(
                seriesPresenter,
                seriesDetailsPresenter,
                seriesDetailsScreen,
                seriesScreen,
            ),
        ) { screen -> seriesPlaybackScreen.value = screen }
    } else {
        seriesPlaybackPresenter.nextEpisode(
            attempt = snapshot.attempt,
            positionMs = snapshot.positionMs,
            durationMs = snapshot.durationMs,
            selectedEpisode = episode,
            beforePlayback = beforePlayback,
            markCompleted = nextEpisodeTransition(
                seriesPresenter,
                seriesDetailsPresenter,
                seriesDetailsScreen,
                seriesScreen,
            ),
        ) { screen -> seriesPlaybackScreen.value = screen }
    }
    // If the transition is null or has no screen, seriesPlaybackScreen keeps whatever the listener
    // last wrote. Otherwise the returned screen is written last and wins.
    transition?.screen?.let { preparedScreen ->
        seriesPlaybackScreen.value = preparedScreen
    }
}
