/*
 * Sealed outcome of an EPG sync: cache cases carry EpgCacheInfo, failure cases carry
 * EpgDownloadError, and StaleAvailable carries both.
 */
package com.melsazo.app.shared.epg

sealed interface EpgSyncResult {
    data class Updated(val cache: EpgCacheInfo) : EpgSyncResult
    data class FreshCache(val cache: EpgCacheInfo) : EpgSyncResult
    data class StaleAvailable(
        val cache: EpgCacheInfo,
        val error: EpgDownloadError,
    ) : EpgSyncResult
    data object NotConfigured : EpgSyncResult
    data object NoCache : EpgSyncResult
    data class Failure(val error: EpgDownloadError) : EpgSyncResult
}
