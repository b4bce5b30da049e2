/*
 * Handles a favorite tap for one movie by running the presenter toggle inside writeLocalState,
 * which receives the shared scope and failure counter.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import kotlinx.coroutines.CoroutineScope

internal class FavoriteToggleHandler(
    private val moviesPresenter: MoviesPresenter,
    private val moviesScreen: MutableState<MoviesScreen?>,
    private val scope: CoroutineScope,
    private val localWriteFailureSequence: MutableIntState,
) : (VodMovieId) -> Unit {
    override fun invoke(movieId: VodMovieId) {
            writeLocalState(scope, localWriteFailureSequence) {
                moviesPresenter.toggleFavorite(movieId)
                // The screen is re-read from the presenter after the toggle so observers of
                // moviesScreen see the changed movie.
                moviesScreen.value = moviesPresenter.currentScreen()
            }
        }
}
