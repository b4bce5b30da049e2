/*
 * Pairs a connection id with a series id, so the data-class equality and hashing give a per-series
 * key.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId

data class SeriesEpisodeIndexKey(
    val connectionId: ConnectionId,
    val seriesId: SeriesId,
) {
    /**
     * Redacts both ids in logs.
     */
    override fun toString(): String = "SeriesEpisodeIndexKey(connectionId=[redacted], seriesId=[redacted])"
}
