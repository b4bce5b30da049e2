/*
 * Opens series details in a coroutine and publishes them only if this request is still the latest
 * one. The request number captured at construction is checked against the generation counter after
 * the presenter returns. Loaded details are also registered with the series presenter, which
 * refreshes the series screen.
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

private class SeriesDetailsOpener(
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val loaded: SeriesScreen.Loaded,
    private val item: SeriesItem,
    private val preferredEpisodeId: String?,
    private val request: Int,
    private val seriesDetailsGenerationState: MutableIntState,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen?>,
    private val seriesPresenter: SeriesPresenter,
    private val seriesScreenState: MutableState<SeriesScreen>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends here, and other opens may advance the generation in the meantime. For example,
        // if request 3 is in flight and the counter moves to 4, this result is dropped.
        val screen = seriesDetailsPresenter.open(
            connectionId = loaded.connectionId,
            series = item,
            preferredEpisodeId = preferredEpisodeId,
        )
        // A newer request has superseded this one, or nothing was loaded.
        if (request != seriesDetailsGeneration(seriesDetailsGenerationState) || screen == null) return@invoke
        setSeriesDetailsScreen(seriesDetailsScreenState, screen)
        // Non-Loaded screens are still shown as details, but only Loaded screens with non-null
        // details update the series screen.
        if (screen is SeriesDetailsScreen.Loaded) {
            screen.details?.let { details ->
                setSeriesScreen(seriesScreenState, seriesPresenter.registerDetails(details))
            }
        }
    }
}

/**
 * Returns the counter's current value for comparison with a captured request number.
 */
private fun seriesDetailsGeneration(seriesDetailsGeneration: MutableIntState): Int = seriesDetailsGeneration.intValue
