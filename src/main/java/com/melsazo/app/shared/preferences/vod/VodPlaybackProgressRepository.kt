/*
 * Declares suspending storage for VOD playback progress records. A record is fetched or cleared by
 * VodPlaybackProgressKey, and can be listed for all connections or for one connection.
 */
package com.melsazo.app.shared.preferences.vod

import com.melsazo.app.shared.domain.connection.ConnectionId

interface VodPlaybackProgressRepository {
    suspend fun get(key: VodPlaybackProgressKey): VodPlaybackProgress?
    suspend fun upsert(progress: VodPlaybackProgress): VodPlaybackProgress
    suspend fun list(connectionId: ConnectionId? = null): List<VodPlaybackProgress>
    /**
     * The default just calls list with a non-null connection id, so an implementation of list
     * covers this unless it is overridden.
     */
    suspend fun listForConnection(connectionId: ConnectionId): List<VodPlaybackProgress> = list(connectionId)
    suspend fun clear(key: VodPlaybackProgressKey)
    suspend fun markCompleted(
        key: VodPlaybackProgressKey,
        durationMs: Long?,
        updatedAtMillis: Long,
    ): VodPlaybackProgress
}
