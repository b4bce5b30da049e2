/*
 * A focus callback for one series item. When the item gains focus, it sets the focus zone to
 * Series and records this item as both the focused and the target series.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem

private class SeriesItemFocusListener(
    private val item: SeriesItem,
    private val zone: MutableState<SeriesFocusZone>,
    private val focusedSeriesId: MutableState<SeriesId?>,
    private val seriesTargetId: MutableState<SeriesId?>,
    private val pendingSeriesId: MutableState<SeriesId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Focus loss is ignored, so the last focused series stays recorded.
        if (focusState.isFocused) {
            zone.value = SeriesFocusZone.Series
            focusedSeriesId.value = item.id
            seriesTargetId.value = item.id
            // The pending series id is cleared once this item really holds focus.
            pendingSeriesId.value = null
        }
    }
}
