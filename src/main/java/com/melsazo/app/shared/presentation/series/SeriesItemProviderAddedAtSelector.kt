/*
 * Function reference that returns a series item's provider-added timestamp, which may be null.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesItem

internal val seriesItemProviderAddedAtSelector: (item: SeriesItem) -> Long? =
    SeriesItem::providerAddedAt
