/*
 * Click handler for one season row that passes that season's number to selectSeason.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesSeason

internal class SeriesSeasonClickAction(
    private val selectSeason: (Int) -> Unit,
    private val season: SeriesSeason,
) : () -> Unit {
    override fun invoke() {
        selectSeason(season.seasonNumber)
    }
}
