/*
 * A function reference that reads a series item's name as a String.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesItem

private val SeriesNameSelector: (SeriesItem) -> String = SeriesItem::name
