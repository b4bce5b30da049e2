/*
 * Pairs a focused series id with its position in the visible list.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesId

public data class VisibleSeriesFocus(
    public val id: SeriesId,
    public val index: Int,
)
