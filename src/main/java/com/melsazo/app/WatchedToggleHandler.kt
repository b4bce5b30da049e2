/*
 * Applies a watched or unwatched mark for one movie inside writeLocalState, which receives the
 * shared scope and failure counter, and then refreshes the movies screen state from the presenter.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import kotlinx.coroutines.CoroutineScope

internal class WatchedToggleHandler(
    private val moviesPresenter: MoviesPresenter,
    private val moviesScreen: MutableState<MoviesScreen?>,
    private val scope: CoroutineScope,
    private val localWriteFailureSequence: MutableIntState,
) : (VodMovieId, Boolean) -> Unit {
    override fun invoke(
        movieId: VodMovieId,
        watched: Boolean,
    ) {
            writeLocalState(scope, localWriteFailureSequence) {
                // Unlike the favorite handler's toggle, the caller passes the desired watched
                // value explicitly.
                moviesPresenter.setWatched(movieId, watched)
                moviesScreen.value = moviesPresenter.currentScreen()
            }
        }
}
