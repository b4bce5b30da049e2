/*
 * A no-argument action that passes the captured series category's id to the select callback when
 * invoked.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesCategory
import com.melsazo.app.shared.catalog.series.SeriesCategoryId

private class SelectSeriesCategoryAction(
    private val select: (SeriesCategoryId) -> Unit,
    private val category: SeriesCategory,
) : () -> Unit {
    override fun invoke() {
        select(category.id)
    }
}
