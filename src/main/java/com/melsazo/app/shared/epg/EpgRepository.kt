/*
 * Declares suspend operations for storing and reading a per-connection programme guide. Writes are
 * staged by generation: beginGeneration returns a number that the insert calls take, and that
 * number is later passed to activateGeneration to publish it or to discardGeneration to drop it.
 * Reads look up channels, current and next programmes, time ranges and guide windows.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.domain.connection.ConnectionId

interface EpgRepository {

    suspend fun cacheInfo(connectionId: ConnectionId): EpgCacheInfo?

    suspend fun beginGeneration(connectionId: ConnectionId): Long

    suspend fun insertChannels(
        connectionId: ConnectionId,
        generation: Long,
        channels: List<EpgChannel>,
    )

    suspend fun insertProgrammes(
        connectionId: ConnectionId,
        generation: Long,
        programmes: List<EpgProgramme>,
    )

    /**
     * Takes the download and expiry times plus the parse summary, and returns the cache info that
     * results for the connection.
     */
    suspend fun activateGeneration(
        connectionId: ConnectionId,
        generation: Long,
        downloadedAtMillis: Long,
        expiresAtMillis: Long,
        summary: EpgParseSummary,
    ): EpgCacheInfo

    suspend fun discardGeneration(
        connectionId: ConnectionId,
        generation: Long,
    )

    suspend fun clearConnection(connectionId: ConnectionId)

    suspend fun channels(connectionId: ConnectionId): List<EpgChannel>

    suspend fun currentAndNext(
        connectionId: ConnectionId,
        channelId: EpgChannelId,
        nowMillis: Long,
    ): EpgProgrammePair

    suspend fun currentAndNext(
        connectionId: ConnectionId,
        channelIds: Collection<EpgChannelId>,
        nowMillis: Long,
    ): Map<EpgChannelId, EpgProgrammePair>

    /**
     * When the caller passes no limit, 128 is used.
     */
    suspend fun programmes(
        connectionId: ConnectionId,
        channelId: EpgChannelId,
        fromMillis: Long,
        toMillis: Long,
        limit: Int = 128,
    ): List<EpgProgramme>

    /**
     * Implementations that do not override this report no coverage (null).
     */
    suspend fun coverage(connectionId: ConnectionId): EpgCoverage? = null

    /**
     * Implementations that do not override this return an empty map.
     */
    suspend fun guideProgrammes(
        connectionId: ConnectionId,
        channelIds: Collection<EpgChannelId>,
        windowStartMillis: Long,
        windowEndMillis: Long,
    ): Map<EpgChannelId, List<LiveGuideProgramme>> = emptyMap()
}
