/*
 * Single-use suspend action that asks the presenter to switch to one category and stores the
 * returned screen in the Compose state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

internal class SelectMoviesCategoryAction(
    private val moviesPresenter: MoviesPresenter,
    private val categoryId: VodCategoryId,
    private val moviesScreen: MutableState<MoviesScreen>,
) {
    /**
     * The state is written only after selectCategory returns.
     */
    suspend operator fun invoke() {
        moviesScreen.value = moviesPresenter.selectCategory(categoryId)
    }
}
