/*
 * Opens category management for a live category by forwarding to the shared manageCatalogCategory
 * with the Live catalog tag. The action holds the home, connection and live screen states, the
 * category preferences gateway, the three content presenters and the route, return and focus state
 * holders. It passes all of them on unchanged, together with the connection id read from the
 * current live screen and the raw category id value.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesPresenter

private class ManageLiveCategoryAction(
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val homeState: State<HomeState>,
    private val connectionScreen: MutableState<ConnectionScreen>,
    private val categoryGateway: ForgeCategoryPreferencesGateway,
    private val catalogPresenter: LiveCatalogPresenter,
    private val moviesPresenter: MoviesPresenter,
    private val seriesPresenter: SeriesPresenter,
    private val categoryManagerRoute: MutableState<ForgeCategoryManagementRoute?>,
    private val categoryManagerReturn: MutableState<Pair<CategoryCatalog, String>?>,
    private val restoreLibraryFocus: MutableState<Boolean>,
) : (LiveCategoryId) -> Unit {
    override fun invoke(categoryId: LiveCategoryId) {
        // Does nothing unless the live screen is loaded, because the connection id can only be
        // read from a Loaded screen.
        val loaded = liveScreen.value as? LiveCatalogScreen.Loaded ?: return
        manageCatalogCategory(
            homeState, connectionScreen, categoryGateway, catalogPresenter,
            moviesPresenter, seriesPresenter, categoryManagerRoute,
            categoryManagerReturn, restoreLibraryFocus, loaded.connectionId,
            CategoryCatalog.Live, categoryId.value,
        )
    }
}
