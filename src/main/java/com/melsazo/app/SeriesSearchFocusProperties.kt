/*
 * Sets focus movement from the series search field. Up goes to whichever requester
 * preferredSearchRequester picks from the two search requesters and lastSearch.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.catalog.series.SeriesItem

internal class SeriesSearchFocusProperties(
    private val visibleSeries: List<SeriesItem>,
    private val seriesSearchFocus: FocusRequester,
    private val seriesFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester,
    private val lastSearch: MutableState<SeriesSearchTarget?>,
) : (FocusProperties) -> Unit {
    override fun invoke(
        properties: FocusProperties,
    ) {
        properties.up = preferredSearchRequester(
            seriesSearchFocus,
            categorySearchFocus,
            lastSearch,
        )
        // With no visible series, down points back at seriesSearchFocus, so focus stays on search
        // instead of moving to seriesFocus.
        properties.down = if (visibleSeries.isEmpty()) seriesSearchFocus else seriesFocus
    }
}
