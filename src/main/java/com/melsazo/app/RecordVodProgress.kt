/*
 * Records the current VOD playback position through the presenter and, when a progress value comes
 * back, applies it to the movies list and movie-details screens.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter

private suspend fun recordVodProgress(
    presenter: VodPlaybackPresenter,
    snapshot: PlayerPositionSnapshot,
    moviesPresenter: MoviesPresenter,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    movieDetailsScreenState: MutableState<VodMovieDetailsScreen?>,
    moviesScreenState: MutableState<MoviesScreen?>,
) {
    // Unlike the end-of-playback path, this call omits `completed` and `resetToStart`, so it uses
    // the presenter's default values for those parameters.
    val progress = presenter.recordProgress(
        attempt = snapshot.attempt,
        positionMs = snapshot.positionMs,
        durationMs = snapshot.durationMs,
    )
    // With no returned progress, no screen state is changed.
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
