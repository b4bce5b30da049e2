/*
 * Focus-change callback for one season row. When the row gains focus, it marks the seasons area as
 * focused and selects that season if it is not already selected.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

private class CinematicSeasonFocusHandler(
    private val screen: SeriesDetailsScreen.Loaded,
    private val item: SeriesSeason,
    private val select: () -> Unit,
    private val focusDelegate: MutableState<CinematicSeriesFocus>,
) : Function1<FocusState, Unit> {
    override fun invoke(it: FocusState) {
        if (it.isFocused) {
            focusDelegate.value = CinematicSeriesFocus.Seasons
            // Comparing season numbers first means that refocusing the selected season does not
            // call select again.
            if (screen.selectedSeasonNumber != item.seasonNumber) select()
        }
    }
}
