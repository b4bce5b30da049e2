/*
 * Turns a category selection callback into a coroutine that builds a SelectMoviesCategoryAction
 * and runs it, so the caller returns at once while the presenter works.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MovieCategorySelectedHandler(
    private val scope: CoroutineScope,
    private val moviesPresenter: MoviesPresenter,
    private val moviesScreen: MutableState<MoviesScreen>,
) : (VodCategoryId) -> Unit {
    override operator fun invoke(categoryId: VodCategoryId) {
        // Each call launches its own coroutine and nothing cancels an earlier one, so with rapid
        // selections the last to finish sets the screen.
        scope.launch {
            SelectMoviesCategoryAction(
                moviesPresenter = moviesPresenter,
                categoryId = categoryId,
                moviesScreen = moviesScreen,
            ).invoke()
        }
    }
}
