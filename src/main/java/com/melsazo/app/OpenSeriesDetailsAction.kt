/*
 * Packages everything needed to open one series' details into a no-argument callable. Each call
 * forwards the captured values to openSeriesDetails and returns that call's result without
 * inspecting it.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

import kotlinx.coroutines.CoroutineScope

internal class OpenSeriesDetailsAction(
    val loaded: SeriesScreen.Loaded,
    val presenter: SeriesPresenter,
    val item: SeriesItem,
    val snapshot: SeriesCatalogSnapshot,
    val detailsPresenter: SeriesDetailsPresenter,
    val scope: CoroutineScope,
    val seriesState: MutableState<*>,
    val retainedState: MutableState<*>,
    val indexState: MutableIntState,
    val detailsState: MutableState<*>,
    val errorState: MutableState<*>,
    val loadingState: MutableState<*>,
) : Function0<Any?> {
    /**
     * Arguments are passed by position, so their order must match the openSeriesDetails parameter
     * list. Several MutableState<*> values share a type, so swapping two of them would still
     * compile.
     */
    override fun invoke(): Any? = openSeriesDetails(
        loaded,
        presenter,
        item,
        snapshot,
        detailsPresenter,
        scope,
        seriesState,
        retainedState,
        indexState,
        detailsState,
        errorState,
        loadingState,
    )
}
