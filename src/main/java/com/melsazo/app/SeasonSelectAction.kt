/*
 * Parameterless callback that selects one fixed season by passing its season number to
 * selectSeason.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesSeason

private class SeasonSelectAction(
    private val selectSeason: (Int) -> Unit,
    private val item: SeriesSeason,
) : Function0<Unit> {
    override fun invoke() {
        selectSeason(item.seasonNumber)
    }
}
