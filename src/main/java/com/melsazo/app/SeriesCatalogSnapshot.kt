/*
 * Groups a category id, index and offset pairs for the category and series lists, and a focused
 * series id that may be null.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesCategoryId
import com.melsazo.app.shared.catalog.series.SeriesId

data class SeriesCatalogSnapshot(
    val categoryId: SeriesCategoryId,
    val categoryIndex: Int,
    val categoryOffset: Int,
    val seriesIndex: Int,
    val seriesOffset: Int,
    val focusedSeriesId: SeriesId?,
)
