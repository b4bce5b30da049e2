/*
 * Identifies one episode's progress entry within a connection. Equality and hashing cover both
 * ids.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.domain.connection.ConnectionId

data class SeriesEpisodePlaybackProgressKey(
    val connectionId: ConnectionId,
    val episodeId: SeriesEpisodeId,
) {
    /**
     * Redacts both ids in the string form.
     */
    override fun toString(): String = "SeriesEpisodePlaybackProgressKey(connectionId=[redacted], episodeId=[redacted])"
}
