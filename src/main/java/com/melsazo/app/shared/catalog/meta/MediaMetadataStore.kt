/*
 * Suspending storage contract for cached metadata: lookup by key, singly or in batch, writing a
 * record with optional episodes, and lookup of one episode by connection, series and episode id.
 */
package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.domain.connection.ConnectionId

interface MediaMetadataStore {
    suspend fun get(key: MediaMetadataKey): CachedMediaMetadata?
    suspend fun getMany(keys: Collection<MediaMetadataKey>): Map<MediaMetadataKey, CachedMediaMetadata>
    suspend fun put(metadata: CachedMediaMetadata, episodes: List<CachedEpisodeMetadata> = emptyList())
    suspend fun episode(connectionId: ConnectionId, seriesId: String, episodeId: String): CachedEpisodeMetadata?
}
