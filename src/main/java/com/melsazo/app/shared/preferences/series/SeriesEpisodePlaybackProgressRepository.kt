/*
 * Declares suspending storage for episode progress: listing by connection, reading, upserting and
 * clearing by key, and marking an episode completed.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.domain.connection.ConnectionId

interface SeriesEpisodePlaybackProgressRepository {
    suspend fun listEpisodesForConnection(connectionId: ConnectionId): List<SeriesEpisodePlaybackProgress>

    /**
     * The nullable result leaves room for a key with no stored entry.
     */
    suspend fun getEpisode(key: SeriesEpisodePlaybackProgressKey): SeriesEpisodePlaybackProgress?

    suspend fun upsertEpisode(progress: SeriesEpisodePlaybackProgress): SeriesEpisodePlaybackProgress

    suspend fun clearEpisode(key: SeriesEpisodePlaybackProgressKey)

    /**
     * Takes no position, only an optional duration and a timestamp.
     */
    suspend fun markEpisodeCompleted(
        key: SeriesEpisodePlaybackProgressKey,
        durationMs: Long?,
        updatedAtMillis: Long,
    ): SeriesEpisodePlaybackProgress
}
