/*
 * Reads a series item's provider added-at time, which may be null.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesItem

private val ProviderAddedAtSelector: (SeriesItem) -> Long? = SeriesItem::providerAddedAt
