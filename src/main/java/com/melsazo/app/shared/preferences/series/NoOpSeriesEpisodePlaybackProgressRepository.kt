/*
 * Implements SeriesEpisodePlaybackProgressRepository without keeping anything. Reads find nothing
 * and clear does nothing. Upsert and markEpisodeCompleted return the value a store would hold, so
 * a later getEpisode still returns null.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.domain.connection.ConnectionId

object NoOpSeriesEpisodePlaybackProgressRepository : SeriesEpisodePlaybackProgressRepository {
    override suspend fun listEpisodesForConnection(
        connectionId: ConnectionId,
    ): List<SeriesEpisodePlaybackProgress> = emptyList()

    override suspend fun getEpisode(key: SeriesEpisodePlaybackProgressKey): SeriesEpisodePlaybackProgress? = null

    override suspend fun upsertEpisode(progress: SeriesEpisodePlaybackProgress): SeriesEpisodePlaybackProgress = progress

    override suspend fun markEpisodeCompleted(
        key: SeriesEpisodePlaybackProgressKey,
        durationMs: Long?,
        updatedAtMillis: Long,
    ): SeriesEpisodePlaybackProgress = SeriesEpisodePlaybackProgress(
        key = key,
        positionMs = durationMs ?: 0L,
        durationMs = durationMs,
        updatedAtMillis = updatedAtMillis,
        completed = true,
    )

    override suspend fun clearEpisode(key: SeriesEpisodePlaybackProgressKey) = Unit
}
