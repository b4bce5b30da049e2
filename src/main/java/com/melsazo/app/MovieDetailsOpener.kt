/*
 * Opens a movie's details screen in a coroutine and shows the result only if it is still the
 * newest details request.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import kotlinx.coroutines.CoroutineScope

private class MovieDetailsOpener(
    private val movieDetailsPresenter: VodMovieDetailsPresenter,
    private val loaded: MoviesScreen.Loaded,
    private val movie: VodMovie,
    private val request: Int,
    private val movieDetailsGeneration: MutableIntState,
    private val movieDetailsScreen: MutableState<VodMovieDetailsScreen?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val screen = movieDetailsPresenter.open(loaded.connectionId, movie)
        // Only apply the result if no newer details request has been started meanwhile
        if (request == movieDetailsGeneration.intValue && screen != null) {
            movieDetailsScreen.value = screen
        }
    }
}
