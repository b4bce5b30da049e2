/*
 * Implements playback progress storage that keeps nothing: lookups find no entries, and writes
 * only echo or build a record from their arguments, so a saved position is never read back.
 */
package com.melsazo.app.shared.preferences.vod

import com.melsazo.app.shared.domain.connection.ConnectionId

object NoOpVodPlaybackProgressRepository : VodPlaybackProgressRepository {
    override suspend fun get(key: VodPlaybackProgressKey): VodPlaybackProgress? = null

    override suspend fun list(connectionId: ConnectionId?): List<VodPlaybackProgress> = emptyList()

    override suspend fun upsert(progress: VodPlaybackProgress): VodPlaybackProgress = progress

    override suspend fun clear(key: VodPlaybackProgressKey) = Unit

    /**
     * The position is set to the duration, or to 0 when the duration is unknown; for example,
     * durationMs 5400000 gives positionMs 5400000.
     */
    override suspend fun markCompleted(
        key: VodPlaybackProgressKey,
        durationMs: Long?,
        updatedAtMillis: Long,
    ): VodPlaybackProgress = VodPlaybackProgress(
        key = key,
        positionMs = durationMs ?: 0L,
        durationMs = durationMs,
        updatedAtMillis = updatedAtMillis,
        completed = true,
    )
}
