/*
 * Suspend action that asks the movies presenter to select one category and replaces the movies
 * screen state with the returned screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

internal class SetMoviesCategoryLambda(
    private val moviesPresenter: MoviesPresenter,
    private val categoryId: VodCategoryId,
    private val moviesScreenState: MutableState<MoviesScreen>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        moviesScreenState.value = moviesPresenter.selectCategory(categoryId)
    }
}
