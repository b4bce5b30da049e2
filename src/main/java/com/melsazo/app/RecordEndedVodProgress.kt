/*
 * Saves VOD progress when playback stops and always asks the presenter to reset the stored
 * position to the start. When the presenter returns a persisted progress value, it pushes that
 * value into the movies list and movie-details screens.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.playback.PlayerProgressReason
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter

private suspend fun recordEndedVodProgress(
    presenter: VodPlaybackPresenter,
    snapshot: PlayerPositionSnapshot,
    reason: PlayerProgressReason,
    moviesPresenter: MoviesPresenter,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    movieDetailsScreenState: MutableState<VodMovieDetailsScreen?>,
    moviesScreenState: MutableState<MoviesScreen?>,
) {
    // `completed` is true only for `Ended`. Any other reason still records the position with
    // `resetToStart = true`, but without marking the movie completed.
    val progress = presenter.recordProgress(
        attempt = snapshot.attempt,
        positionMs = snapshot.positionMs,
        durationMs = snapshot.durationMs,
        completed = reason == PlayerProgressReason.Ended,
        resetToStart = true,
    )
    // A null result means nothing was persisted, so both screens keep their current progress.
    if (progress != null) {
        applyPersistedVodProgress(
            moviesPresenter = moviesPresenter,
            movieDetailsPresenter = movieDetailsPresenter,
            movieDetailsScreenState = movieDetailsScreenState,
            moviesScreenState = moviesScreenState,
            progress = progress,
        )
    }
}
