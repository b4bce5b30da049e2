/*
 * Turns a live category selection into a call through the shared parental category path. The
 * callback passes the live, movies and series presenters and screens to selectParentalCategory,
 * along with the parental session and access, the action counter and the pending-action holder.
 * The call is tagged with CategoryCatalog.Live, and the live-specific work is supplied as a
 * trailing lambda.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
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
 * Implements (LiveCategoryId) -> Unit so an instance can be passed wherever a handler taking a
 * category id is expected.
 */
internal class LiveCategoryPick(
    private val catalogPresenter: LiveCatalogPresenter,
    private val scope: CoroutineScope,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val epgCoordinator: LiveEpgCoordinator,
    private val moviesPresenter: MoviesPresenter,
    private val seriesPresenter: SeriesPresenter,
    private val parentalSession: State<ParentalControl.Session>,
    private val actionNumber: MutableIntState,
    private val parental: ParentalCatalogAccess,
    private val moviesScreen: MutableState<MoviesScreen>,
    private val seriesScreen: MutableState<SeriesScreen>,
    private val pending: MutableState<TvParentalCategoryAction?>,
) : (LiveCategoryId) -> Unit {
    override operator fun invoke(categoryId: LiveCategoryId) {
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
        ) {
            // A fresh LiveCategoryEpgLaunch is built each time this lambda runs, and it captures
            // the same categoryId. Whether and when the lambda runs is decided inside
            // selectParentalCategory.
            LiveCategoryEpgLaunch(
                catalogPresenter,
                categoryId,
                scope,
                liveScreen,
                epgCoordinator,
            ).run()
        }
    }
}
