package com.melsazo.app.shared.preferences.series

/**
 * Stores nothing. Reads return null or empty, and writes echo a value built from the input.
 */
object NoOpSeriesEpisodePlaybackProgressRepository : SeriesEpisodePlaybackProgressRepository {
    override suspend fun listEpisodesForConnection_aN4LNQ0(
        connectionId: String,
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
        lastPlaybackAtMillis = updatedAtMillis,
        completed = true,
    )

    override suspend fun clearEpisode(key: SeriesEpisodePlaybackProgressKey) = Unit
}
