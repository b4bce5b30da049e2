/*
 * Adapts a movie id plus watched flag callback into a watched write: each call builds a
 * SetMovieWatchedAction and passes it to writeLocalState with the stored scope and failure
 * counter.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import kotlinx.coroutines.CoroutineScope

internal class MovieWatchedHandler(
    private val moviesPresenter: MoviesPresenter,
    private val moviesScreen: MutableState<MoviesScreen>,
    private val scope: CoroutineScope,
    private val localWriteFailureSequence: MutableIntState,
) : (VodMovieId, Boolean) -> Unit {
    /**
     * Both arguments are captured into a fresh action, so the flag is set to the given value
     * rather than toggled.
     */
    override operator fun invoke(movieId: VodMovieId, watched: Boolean) {
        writeLocalState(
            scope = scope,
            localWriteFailureSequence = localWriteFailureSequence,
            action = SetMovieWatchedAction(
                moviesPresenter = moviesPresenter,
                movieId = movieId,
                watched = watched,
                moviesScreen = moviesScreen,
            ),
        )
    }
}
