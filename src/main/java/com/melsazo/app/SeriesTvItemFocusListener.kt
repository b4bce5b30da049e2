/*
 * Records which series tile in the grid holds focus by writing shared MutableState that the series
 * screen reads; nothing happens when focus is lost.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem

private class SeriesTvItemFocusListener(
    private val item: SeriesItem,
    private val index: Int,
    private val zone: MutableState<SeriesTvFocusZone>,
    private val focusedSeriesId: MutableState<SeriesId?>,
    private val focusedSeriesIndex: MutableState<Int>,
    private val seriesTargetId: MutableState<SeriesId?>,
    private val pendingSeriesId: MutableState<SeriesId?>
) : Function1<FocusState, Unit> {
    /**
     * On focus, both the id and the grid index are recorded, and any pending series request is
     * cleared.
     */
    override fun invoke(it: FocusState) {
        // Losing focus leaves every value as it was, so they keep naming the last focused tile.
        if (it.isFocused) {
            zone.value = SeriesTvFocusZone.Series
            focusedSeriesId.value = item.id
            focusedSeriesIndex.value = index
            seriesTargetId.value = item.id
            // Focus has arrived, so the pending series request is done.
            pendingSeriesId.value = null
        }
    }
}
