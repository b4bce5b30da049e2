/*
 * Handles choosing a series category by delegating to the shared selectParentalCategory helper.
 * That helper receives the live, movies and series presenters and screen states, the parental
 * session and access, an action counter and the pending parental action holder. The only
 * series-specific part is the trailing block, which asks the series presenter to select the
 * category and stores the returned screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.catalog.series.SeriesCategoryId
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

internal class SeriesCategorySelect(
    private val seriesPresenter: SeriesPresenter,
    private val seriesScreen: MutableState<SeriesScreen?>,
    private val catalogPresenter: LiveCatalogPresenter,
    private val moviesPresenter: MoviesPresenter,
    private val scope: CoroutineScope,
    private val parentalSession: State<ParentalControl.Session?>,
    private val actionNumber: MutableIntState,
    private val parental: ParentalCatalogAccess,
    private val liveScreen: MutableState<LiveCatalogScreen?>,
    private val moviesScreen: MutableState<MoviesScreen?>,
    private val pending: MutableState<TvParentalCategoryAction?>,
) : (SeriesCategoryId) -> Unit {
    override fun invoke(categoryId: SeriesCategoryId) {
        // The helper gets CategoryCatalog.Series with the unwrapped id value, while the trailing
        // block keeps the typed SeriesCategoryId for the presenter call.
        selectParentalCategory(
            catalogPresenter,
            moviesPresenter,
            seriesPresenter,
            scope,
            parentalSession,
            actionNumber,
            parental,
            liveScreen,
            moviesScreen,
            seriesScreen,
            pending,
            CategoryCatalog.Series,
            categoryId.value,
        ) {
            // The screen returned by selectCategory is assigned directly rather than re-read
            // through a separate presenter call.
            seriesScreen.value = seriesPresenter.selectCategory(categoryId)
        }
    }
}
