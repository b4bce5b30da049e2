/*
 * Adapts a movie id callback into a favorite toggle: each call builds a ToggleMovieFavoriteAction
 * and hands it to writeLocalState with this handler's scope and failure counter.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import kotlinx.coroutines.CoroutineScope

internal class MovieFavoriteToggleHandler(
    private val moviesPresenter: MoviesPresenter,
    private val moviesScreen: MutableState<MoviesScreen>,
    private val scope: CoroutineScope,
    private val localWriteFailureSequence: MutableIntState,
) : (VodMovieId) -> Unit {
    /**
     * A new action is built per call, capturing this movieId, while the scope and the
     * localWriteFailureSequence counter are the same instances on every call.
     */
    override operator fun invoke(movieId: VodMovieId) {
        writeLocalState(
            scope = scope,
            localWriteFailureSequence = localWriteFailureSequence,
            action = ToggleMovieFavoriteAction(
                moviesPresenter = moviesPresenter,
                movieId = movieId,
                moviesScreen = moviesScreen,
            ),
        )
    }
}
