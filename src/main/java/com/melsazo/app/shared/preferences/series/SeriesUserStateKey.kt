/*
 * Pairs a connection with a series id to key series-level state such as favorites, so each
 * connection keeps its own entry.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionId

data class SeriesUserStateKey(
    val connectionId: ConnectionId,
    val seriesId: SeriesId,
) {
    // Identifiers are kept out of string output.
    override fun toString(): String = "SeriesUserStateKey(connectionId=[redacted], seriesId=[redacted])"
}
