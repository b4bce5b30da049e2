/*
 * Toggles a movie's favorite flag and routes the change through the movie list presenter when the
 * list is loaded, so both screens show the same result.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen

internal suspend fun toggleMovieFavorite(
    moviesPresenter: MoviesPresenter,
    detailsLoaded: VodMovieDetailsScreen.Loaded,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    moviesScreen: MutableState<MoviesScreen>,
    movieDetailsScreen: MutableState<VodMovieDetailsScreen>,
) {
    // Without a loaded movie list the details presenter updates the state on its own
    when (moviesScreen.value) {
        is MoviesScreen.Loaded -> {
            // toggleFavorite returns the movie's new user state or null, and the list screen is
            // read again from the presenter in either case.
            val state = moviesPresenter.toggleFavorite(detailsLoaded.movieId)
            moviesScreen.value = moviesPresenter.currentScreen()
            // Only a non-null state reaches the details screen, through applyMovieUserState with
            // its second argument left at the default.
            if (state != null) movieDetailsScreen.value = movieDetailsPresenter.applyMovieUserState(state)
        }
        else -> movieDetailsScreen.value = movieDetailsPresenter.toggleFavorite()
    }
}
