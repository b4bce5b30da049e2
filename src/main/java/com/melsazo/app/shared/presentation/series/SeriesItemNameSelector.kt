/*
 * Function reference that reads a series item's name, usable as a plain selector.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesItem

internal val seriesItemNameSelector: (item: SeriesItem) -> String =
    SeriesItem::name
