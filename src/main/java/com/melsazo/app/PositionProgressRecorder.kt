/*
 * Saves the player's position for a VOD playback attempt and pushes the saved progress into the
 * movies list and movie details screens. The snapshot's attempt, position and duration go to the
 * presenter. A non-null result is handed to applyPersistedVodProgress along with both presenters
 * and both screen states.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter

private class PositionProgressRecorder(
    private val playbackPresenter: VodPlaybackPresenter,
    private val snapshot: PlayerPositionSnapshot,
    private val moviesPresenter: MoviesPresenter,
    private val movieDetailsPresenter: VodMovieDetailsPresenter,
    private val movieDetailsScreen: MutableState<VodMovieDetailsScreen>,
    private val moviesScreen: MutableState<MoviesScreen>,
) {
    suspend fun record() {
        val progress = playbackPresenter.recordProgress(
            attempt = snapshot.attempt,
            positionMs = snapshot.positionMs,
            durationMs = snapshot.durationMs,
        )
        // A null result means nothing was saved, so neither screen state is touched.
        progress?.let { updatedProgress ->
            applyPersistedVodProgress(
                moviesPresenter = moviesPresenter,
                movieDetailsPresenter = movieDetailsPresenter,
                movieDetailsScreen = movieDetailsScreen,
                moviesScreen = moviesScreen,
                progress = updatedProgress,
            )
        }
    }
}
