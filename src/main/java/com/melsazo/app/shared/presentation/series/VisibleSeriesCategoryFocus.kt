/*
 * Pairs a focused category id with its position in the visible list.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesCategoryId

public data class VisibleSeriesCategoryFocus(
    public val id: SeriesCategoryId,
    public val index: Int,
)
