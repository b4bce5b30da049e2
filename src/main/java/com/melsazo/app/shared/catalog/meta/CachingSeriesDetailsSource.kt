package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.series.SeriesDetailsResult
import com.melsazo.app.shared.catalog.series.SeriesDetailsSource
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import java.util.concurrent.CancellationException

/**
 * Write-through decorator over a [SeriesDetailsSource]. Same idea as
 * [CachingVodMovieDetailsSource] but for series: returns whatever
 * [delegate] returns and best-effort persists a successful result.
 *
 * Persists both the show-level row and its per-episode rows in a single
 * [MediaMetadataStore.put] call. A cache failure never shadows the API
 * success.
 */
@JvmSuppressWildcards
class CachingSeriesDetailsSource(
    private val delegate: @JvmSuppressWildcards SeriesDetailsSource,
    private val store: @JvmSuppressWildcards MediaMetadataStore,
    private val nowMillis: @JvmSuppressWildcards () -> Long,
) : SeriesDetailsSource {
    override suspend fun details(profile: @JvmSuppressWildcards ConnectionProfile, seriesId: @JvmSuppressWildcards SeriesId, fallbackTitle: @JvmSuppressWildcards String, trace: @JvmSuppressWildcards CatalogLoadTrace?): @JvmSuppressWildcards SeriesDetailsResult =
        save(profile, delegate.details(profile, seriesId, fallbackTitle, trace))

    override suspend fun details(profile: ConnectionProfile, seriesId: SeriesId, fallbackTitle: String): SeriesDetailsResult =
        save(profile, delegate.details(profile, seriesId, fallbackTitle))

    private suspend fun save(profile: ConnectionProfile, result: SeriesDetailsResult): SeriesDetailsResult {
        // Only successes are written. Other results pass through unchanged and nothing is stored
        // for them.
        if (result is SeriesDetailsResult.Success) {
            try {
                // The timestamp is read after the delegate returns, so it marks when the result
                // was cached, not when the fetch began.
                val (show, episodes) = result.details.toCachedMetadata(
                    connectionId = profile.id,
                    nowMillis = nowMillis(),
                )
                store.put(show, episodes)
            } catch (e: CancellationException) {
                // CancellationException is an Exception, so without this rethrow the catch below
                // would swallow coroutine cancellation.
                throw e
            } catch (_: Exception) {
                // A cache-write failure must not abort a successful fetch.
            }
        }
        return result
    }
}
