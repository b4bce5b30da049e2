/*
 * Pairs a connection with an episode id; data-class equality makes the same episode under two
 * connections two distinct state keys.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.domain.connection.ConnectionId

data class SeriesEpisodeUserStateKey(
    val connectionId: ConnectionId,
    val episodeId: SeriesEpisodeId,
) {
    // Identifiers are kept out of string output.
    override fun toString(): String = "SeriesEpisodeUserStateKey(connectionId=[redacted], episodeId=[redacted])"
}
