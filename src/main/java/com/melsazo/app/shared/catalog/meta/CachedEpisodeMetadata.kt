package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * A single episode entry within a series' metadata cache. Everything
 * beyond the identifying fields and the season number is optional.
 */
public data class CachedEpisodeMetadata internal constructor(
    val connectionId: ConnectionId,
    val seriesId: String,
    val episodeId: String,
    val seasonNumber: Int,
    val episodeNumber: Int?,
    val title: String?,
    val plot: String?,
    val durationSeconds: Long?,
    val thumbnailUrl: String?,
    val updatedAtMillis: Long,
) {
    // Identifiers are kept out of the string form.
    override fun toString(): String = "CachedEpisodeMetadata(id=[redacted])"
}
