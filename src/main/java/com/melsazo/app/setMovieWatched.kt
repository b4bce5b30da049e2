/*
 * Marks a movie as watched or unwatched and keeps the movie list screen and the open details
 * screen consistent.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen

internal suspend fun setMovieWatched(
    moviesPresenter: MoviesPresenter,
    detailsLoaded: VodMovieDetailsScreen.Loaded,
    value: Boolean,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    moviesScreen: MutableState<MoviesScreen>,
    movieDetailsScreen: MutableState<VodMovieDetailsScreen>,
) {
    // Without a loaded movie list the details presenter updates the state on its own
    when (moviesScreen.value) {
        is MoviesScreen.Loaded -> {
            // With a loaded list, the list presenter makes the change and returns the movie's user
            // state or null, and the list screen is then read again from currentScreen().
            val state = moviesPresenter.setWatched(detailsLoaded.movieId, value)
            moviesScreen.value = moviesPresenter.currentScreen()
            // A null state leaves the details screen unchanged; otherwise the details presenter
            // applies it with true as the second argument, which the favorite toggle does not
            // pass.
            if (state != null) movieDetailsScreen.value =
                movieDetailsPresenter.applyMovieUserState(state, true)
        }
        else -> movieDetailsScreen.value = movieDetailsPresenter.setWatched(value)
    }
}
