/*
 * Toggles a movie's favorite flag through the presenter and then copies the presenter's current
 * screen into the Compose state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

internal class ToggleMovieFavoriteAction(
    private val moviesPresenter: MoviesPresenter,
    private val movieId: VodMovieId,
    private val moviesScreen: MutableState<MoviesScreen>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        moviesPresenter.toggleFavorite(movieId)
        // Reading currentScreen after the toggle makes the new flag visible; an exception from
        // toggleFavorite skips this update.
        moviesScreen.value = moviesPresenter.currentScreen()
    }
}
