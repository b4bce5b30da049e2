/*
 * After a parental category action, recomputes the parental projection only for the catalog that
 * the action targets and stores the result in that catalog's Compose screen state. The other two
 * screen states are left untouched. For the live catalog it also passes the presenter's channel
 * list to the EPG coordinator under the action's id.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.preferences.category.CategoryCatalog

internal suspend fun refreshParentalProjections(
    action: TvParentalCategoryAction,
    moviesPresenter: MoviesPresenter,
    seriesPresenter: SeriesPresenter,
    catalogPresenter: LiveCatalogPresenter,
    coordinator: LiveEpgCoordinator,
    moviesScreen: MutableState<MoviesScreen?>,
    seriesScreen: MutableState<SeriesScreen?>,
    liveScreen: MutableState<LiveCatalogScreen?>,
) {
    when (action.target.catalog) {
        CategoryCatalog.Movies -> {
            moviesScreen.value = moviesPresenter.refreshParentalProjection()
        }
        CategoryCatalog.Series -> {
            seriesScreen.value = seriesPresenter.refreshParentalProjection()
        }
        CategoryCatalog.Live -> {
            liveScreen.value = catalogPresenter.refreshParentalProjection()
            // This runs after the refresh call, so the channels are read only once the projection
            // has been recomputed.
            coordinator.updateAuthorizedChannels(action.id, catalogPresenter.liveChannels())
        }
    }
}
