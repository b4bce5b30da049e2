/*
 * Handles a click on a live category by ignoring clicks that cannot change the selection, then
 * passing the request to selectParentalCategory. That call gets the Live catalog tag and a
 * LiveCategoryOpenAction built from the catalog presenter, guide presenter, live screen and guide
 * screen. It also gets the movies and series presenters and screens, the parental session and
 * access, the action counter and the pending action holder. This class only forwards those objects
 * and does not read or change them itself.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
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

/**
 * Implements (LiveCategoryId) -> Unit, so an instance can be passed wherever a plain category
 * click callback is expected.
 */
internal class LiveCategoryClickHandler(
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val catalogPresenter: LiveCatalogPresenter,
    private val guidePresenter: LiveGuidePresenter,
    private val guideScreen: MutableState<LiveGuideUiState>,
    private val moviesPresenter: MoviesPresenter,
    private val seriesPresenter: SeriesPresenter,
    private val scope: CoroutineScope,
    private val parentalSession: State<ParentalControl.Session>,
    private val actionNumber: MutableIntState,
    private val parental: ParentalCatalogAccess,
    private val moviesScreen: MutableState<MoviesScreen>,
    private val seriesScreen: MutableState<SeriesScreen>,
    private val pending: MutableState<TvParentalCategoryAction?>,
) : (LiveCategoryId) -> Unit {
    override fun invoke(categoryId: LiveCategoryId) {
        // Any screen other than Loaded is ignored, because only Loaded carries the current
        // selection to compare against.
        val current = liveScreen.value as? LiveCatalogScreen.Loaded ?: return
        // Clicking the category that is already selected does nothing, so no parental check or
        // open action starts for it.
        if (current.selectedCategoryId == categoryId) return
        // Opening the category may first require the parental check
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
            CategoryCatalog.Live,
            categoryId,
            LiveCategoryOpenAction(catalogPresenter, categoryId, guidePresenter, liveScreen, guideScreen),
        )
    }
}
