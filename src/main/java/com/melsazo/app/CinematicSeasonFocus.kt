/*
 * Looks up the target season's index in seasons and passes it to focusDetailsItem, with a fixed 0
 * as the third argument.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.catalog.series.SeriesSeason

internal suspend fun focusSeasonItem(
    seasonList: LazyListState,
    seasons: List<SeriesSeason>,
    target: SeriesSeason,
    seasonFocus: FocusRequester,
) {
    focusDetailsItem(seasonList, seasons.indexOf(target), 0, seasonFocus)
}
