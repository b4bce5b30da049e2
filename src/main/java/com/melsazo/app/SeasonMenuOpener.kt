/*
 * Menu-open callback bound to one season. It writes the given input state and that season's number
 * into shared states, so the menu records how it opened and which season it targets.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.series.SeriesSeason

private class SeasonMenuOpener(
    private val item: SeriesSeason,
    private val menuInputDelegate: MutableState<TvContextMenuInputState>,
    private val menuSeasonDelegate: MutableState<Int?>,
) : Function1<TvContextMenuInputState, Unit> {
    override fun invoke(it: TvContextMenuInputState) {
        menuInputDelegate.value = it
        menuSeasonDelegate.value = item.seasonNumber
    }
}
