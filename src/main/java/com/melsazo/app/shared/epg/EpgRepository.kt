package com.melsazo.app.shared.epg

/**
 * Guide data is written in generations: inserts, activation and discard all name the id returned
 * by beginGeneration.
 */
interface EpgRepository {

    suspend fun cacheInfo(connectionId: String): EpgCacheInfo

    suspend fun beginGeneration(connectionId: String): Long

    suspend fun insertChannels(
        connectionId: String,
        generation: Long,
        channels: List<EpgChannel>,
    )

    suspend fun insertProgrammes(
        connectionId: String,
        generation: Long,
        programmes: List<EpgProgramme>,
    )

    suspend fun activateGeneration(
        connectionId: String,
        generation: Long,
        downloadedAtMillis: Long,
        expiresAtMillis: Long,
        summary: EpgParseSummary,
    ): EpgCacheInfo

    suspend fun discardGeneration(
        connectionId: String,
        generation: Long,
    )

    suspend fun clearConnection(connectionId: String)

    suspend fun channels(connectionId: String): List<EpgChannel>

    suspend fun currentAndNext(
        connectionId: String,
        channelId: String,
        nowMillis: Long,
    ): EpgProgrammePair

    suspend fun currentAndNext(
        connectionId: String,
        channelIds: Collection<EpgChannelId>,
        nowMillis: Long,
    ): Map<EpgChannelId, EpgProgrammePair>

    /**
     * Returns at most limit programmes, 128 unless the caller passes another value.
     */
    suspend fun programmes(
        connectionId: String,
        channelId: String,
        fromMillis: Long,
        toMillis: Long,
        limit: Int = 128,
    ): List<EpgProgramme>

    /**
     * Implementations that do not override this report no coverage.
     */
    suspend fun coverage(connectionId: String): EpgCoverage? = null

    /**
     * Implementations that do not override this return no guide programmes.
     */
    suspend fun guideProgrammes(
        connectionId: String,
        channelIds: Collection<EpgChannelId>,
        windowStartMillis: Long,
        windowEndMillis: Long,
    ): Map<EpgChannelId, List<LiveGuideProgramme>> = emptyMap()
}
