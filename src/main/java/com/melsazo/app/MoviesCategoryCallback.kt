/*
 * Routes a movie category choice through the shared parental category selection. Each call
 * forwards the held presenters, the three screen states, the parental session, the action counter
 * and the pending action holder to selectParentalCategory. The call is tagged with
 * CategoryCatalog.Movies and the chosen id. It also passes a SetMoviesCategoryLambda, which stores
 * the movies presenter's result for that id in the movies screen state. Whether that lambda runs,
 * and when, is decided inside selectParentalCategory, not here.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

import kotlinx.coroutines.CoroutineScope

internal class MoviesCategoryCallback(
    private val moviesPresenter: MoviesPresenter,
    private val moviesScreenState: MutableState<MoviesScreen>,
    private val catalogPresenter: LiveCatalogPresenter,
    private val seriesPresenter: SeriesPresenter,
    private val scope: CoroutineScope,
    private val parentalSessionState: State<ParentalControl.Session>,
    private val actionNumberState: MutableIntState,
    private val parental: ParentalCatalogAccess,
    private val liveScreenState: MutableState<LiveCatalogScreen>,
    private val seriesScreenState: MutableState<SeriesScreen>,
    private val pendingState: MutableState<TvParentalCategoryAction?>,
) : (VodCategoryId) -> Unit {
    /**
     * The live and series presenters and screen states are not used by this class itself; they are
     * only passed through to selectParentalCategory.
     */
    override fun invoke(categoryId: VodCategoryId) {
        // The same categoryId goes to the selector and into the lambda, so the category that is
        // checked is the category that gets applied.
        selectParentalCategory(
            catalogPresenter,
            moviesPresenter,
            seriesPresenter,
            scope,
            parentalSessionState,
            actionNumberState,
            parental,
            liveScreenState,
            moviesScreenState,
            seriesScreenState,
            pendingState,
            CategoryCatalog.Movies,
            categoryId,
            SetMoviesCategoryLambda(moviesPresenter, categoryId, moviesScreenState),
        )
    }
}
