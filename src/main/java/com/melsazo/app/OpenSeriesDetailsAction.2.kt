/*
 * Fetches the details for one series item and publishes them only if the request that started the
 * fetch is still the latest. The caller supplies a request number and the shared generation
 * counter; after the suspending open call, the two are compared before any state is written.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import kotlinx.coroutines.CoroutineScope

internal class OpenSeriesDetailsAction(
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val loaded: SeriesScreen.Loaded,
    private val item: SeriesItem,
    private val preferredEpisodeId: String?,
    private val request: Int,
    private val seriesDetailsGeneration: MutableIntState,
    private val seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    private val seriesPresenter: SeriesPresenter,
    private val seriesScreen: MutableState<SeriesScreen?>,
) {
    /**
     * The check comes after open returns because a newer request can advance
     * seriesDetailsGeneration while this one is suspended. For example, request 3 finishing after
     * the generation has become 4 is discarded.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val screen =
            seriesDetailsPresenter.open(
                connectionId = loaded.connectionId,
                item = item,
                preferredEpisodeId = preferredEpisodeId,
            )
        // Drop results of a request that has since been superseded.
        if (request != seriesDetailsGeneration.intValue || screen == null) return
        // Any non-null result is shown, including screens that are not Loaded. Only a Loaded
        // screen also touches the series list.
        seriesDetailsScreen.value = screen
        if (screen is SeriesDetailsScreen.Loaded) {
            // The screen returned by registerDetails replaces seriesScreen. A Loaded screen whose
            // details are null leaves seriesScreen unchanged.
            screen.details?.let { details ->
                seriesScreen.value = seriesPresenter.registerDetails(details)
            }
        }
    }
}
