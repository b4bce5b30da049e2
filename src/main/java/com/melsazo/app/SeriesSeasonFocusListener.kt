/*
 * Focus listener for a season row: when the row gains focus and its season is not already active,
 * it selects that season by number.
 */
package com.melsazo.app

import androidx.compose.ui.focus.FocusState

import com.melsazo.app.shared.catalog.series.SeriesSeason

internal class SeriesSeasonFocusListener(
    private val active: Boolean,
    private val selectSeason: (Int) -> Unit,
    private val season: SeriesSeason,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (state.isFocused && !active) {
            selectSeason(season.seasonNumber)
        }
    }
}
