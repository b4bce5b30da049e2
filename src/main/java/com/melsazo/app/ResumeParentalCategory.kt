/*
 * Resumes a parental category action against the access's parental control. The block it passes
 * refreshes the targeted catalog's projection and screen state through refreshParentalProjections.
 * action.resume decides whether and when that block runs. The presenters, the EPG coordinator and
 * the three screen states are passed straight through, and only the action's target catalog
 * selects which of them are used.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen

internal suspend fun resumeParentalCategory(
    action: TvParentalCategoryAction,
    access: ParentalCatalogAccess,
    moviesPresenter: MoviesPresenter,
    seriesPresenter: SeriesPresenter,
    catalogPresenter: LiveCatalogPresenter,
    coordinator: LiveEpgCoordinator,
    moviesScreen: MutableState<MoviesScreen?>,
    seriesScreen: MutableState<SeriesScreen?>,
    liveScreen: MutableState<LiveCatalogScreen?>,
) {
    // This is the same control that unlockParentalCategory uses to unlock by action id.
    action.resume(access.control) {
        refreshParentalProjections(
            action = action,
            moviesPresenter = moviesPresenter,
            seriesPresenter = seriesPresenter,
            catalogPresenter = catalogPresenter,
            coordinator = coordinator,
            moviesScreen = moviesScreen,
            seriesScreen = seriesScreen,
            liveScreen = liveScreen,
        )
    }
}
