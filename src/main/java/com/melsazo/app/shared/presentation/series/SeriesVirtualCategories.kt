package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId

/**
 * Categories the series presenter owns. Provider category ids start with
 * "xtream-series-category-", so these ids never collide with them.
 */
val allSeriesCategory = SeriesCategory(SeriesCategoryId("all-series"), "All series")
val favoriteSeriesCategory = SeriesCategory(SeriesCategoryId("favorite-series"), "Favorites")
val continueWatchingSeriesCategory = SeriesCategory(SeriesCategoryId("continue-watching-series"), "Continue watching")
val watchedSeriesCategory = SeriesCategory(SeriesCategoryId("watched-series"), "Watched")

/**
 * All series comes first, then Favorites, Continue watching and Watched while each holds at least
 * one series, then [providers] in their given order. An empty virtual category is left out, so a
 * selection of it falls back to All series.
 */
internal fun visibleSeriesCategories(
    providers: List<SeriesCategory>,
    favoriteCount: Int,
    continueWatchingCount: Int,
    watchedCount: Int,
): List<SeriesCategory> = buildList {
    add(allSeriesCategory)
    if (favoriteCount > 0) add(favoriteSeriesCategory)
    if (continueWatchingCount > 0) add(continueWatchingSeriesCategory)
    if (watchedCount > 0) add(watchedSeriesCategory)
    addAll(providers)
}
