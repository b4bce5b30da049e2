/*
 * Sets a movie's watched flag through the presenter, then republishes the presenter's current
 * screen. It is a plain suspend function, so writeLocalState can run it.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

internal class SetMovieWatchedAction(
    private val moviesPresenter: MoviesPresenter,
    private val movieId: VodMovieId,
    private val watched: Boolean,
    private val moviesScreen: MutableState<MoviesScreen>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        moviesPresenter.setWatched(movieId, watched)
        // The screen is read back only after setWatched; if setWatched throws, this line is
        // skipped and the old screen stays shown.
        moviesScreen.value = moviesPresenter.currentScreen()
    }
}
