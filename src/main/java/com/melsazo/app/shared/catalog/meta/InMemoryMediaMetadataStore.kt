/*
 * Holds media and episode metadata in memory, in two maps that keep insertion order. put merges
 * item metadata into any stored entry and overwrites episodes by connection, series and episode
 * id; clearConnection drops one connection's entries from both maps.
 */
package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.domain.connection.ConnectionId

/** In-memory store. */
class InMemoryMediaMetadataStore : MediaMetadataStore {
    private val items = LinkedHashMap<MediaMetadataKey, CachedMediaMetadata>()
    /**
     * Keys are connection, series and episode id in that order, and clearConnection matches on the
     * first.
     */
    private val episodes = LinkedHashMap<Triple<ConnectionId, String, String>, CachedEpisodeMetadata>()

    override suspend fun get(key: MediaMetadataKey): CachedMediaMetadata? = items[key]

    /**
     * Keys with no stored entry are left out, so the result can hold fewer entries than keys.
     */
    override suspend fun getMany(keys: Collection<MediaMetadataKey>): Map<MediaMetadataKey, CachedMediaMetadata> =
        keys.mapNotNull { key -> items[key]?.let { key to it } }.toMap()

    override suspend fun episode(connectionId: ConnectionId, seriesId: String, episodeId: String): CachedEpisodeMetadata? =
        episodes[Triple(connectionId, seriesId, episodeId)]

    override suspend fun put(metadata: CachedMediaMetadata, episodes: List<CachedEpisodeMetadata>) {
        items[metadata.key] = mergeMetadata(items[metadata.key], metadata)
        episodes.forEach { this.episodes[Triple(it.connectionId, it.seriesId, it.episodeId)] = it }
    }

    suspend fun clearConnection(connectionId: ConnectionId) {
        items.keys.removeAll { it.connectionId == connectionId }
        episodes.keys.removeAll { it.first == connectionId }
    }
}
