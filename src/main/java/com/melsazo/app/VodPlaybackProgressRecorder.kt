/*
 * Records VOD playback progress for one player snapshot and marks it completed when the event
 * reason is the end of playback. It then passes the saved progress on to the movies and movie
 * details screens. The presenter is also asked to update its current screen. Only a non-null
 * result reaches applyPersistedVodProgress.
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

private class VodPlaybackProgressRecorder(
    private val playbackPresenter: VodPlaybackPresenter,
    private val snapshot: PlayerPositionSnapshot,
    private val reason: PlayerProgressReason,
    private val moviesPresenter: MoviesPresenter,
    private val movieDetailsPresenter: VodMovieDetailsPresenter,
    private val movieDetailsScreen: MutableState<VodMovieDetailsScreen>,
    private val moviesScreen: MutableState<MoviesScreen>,
) {
    suspend fun record() {
        // Completed is true only for PlayerProgressReason.Ended. Any other reason saves position
        // 30000 of 90000 ms as not completed, for example.
        val progress = playbackPresenter.recordProgress(
            attempt = snapshot.attempt,
            positionMs = snapshot.positionMs,
            durationMs = snapshot.durationMs,
            completed = reason == PlayerProgressReason.Ended,
            updateCurrentScreen = true,
        )
        // Null means no progress was saved, so the screens keep their current values.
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
