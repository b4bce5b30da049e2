/*
 * Picks the presenter for the requested catalog, loads that catalog's original categories for one
 * connection and converts them into a category manager source. A null load result stays null
 * rather than becoming an empty source.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesPresenter

internal suspend fun loadCategorySource(
    connectionId: ConnectionId,
    catalog: CategoryCatalog,
    catalogPresenter: LiveCatalogPresenter,
    moviesPresenter: MoviesPresenter,
    seriesPresenter: SeriesPresenter,
): ForgeCategoryManagerSource? = when (catalog) {
    // The when has no else branch, so it must cover every catalog value to compile.
    CategoryCatalog.Live ->
        catalogPresenter.loadOriginalCategories(connectionId)?.forgeLiveCategorySource()
    CategoryCatalog.Movies ->
        moviesPresenter.loadOriginalCategories(connectionId)?.forgeMoviesCategorySource()
    CategoryCatalog.Series ->
        seriesPresenter.loadOriginalCategories(connectionId)?.forgeSeriesCategorySource()
}
