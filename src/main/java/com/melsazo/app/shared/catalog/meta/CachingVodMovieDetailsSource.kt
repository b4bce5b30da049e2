package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsResult
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsSource
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import java.util.concurrent.CancellationException

/**
 * Write-through decorator over a [VodMovieDetailsSource]: returns whatever
 * [delegate] returns, and best-effort persists a freshly-fetched
 * movie's details before handing it back. No lookup logic lives here.
 *
 * A cache write failure must never shadow a successful fetch — metadata
 * caching is an optimization, not a correctness requirement — so such
 * failures are swallowed rather than propagated.
 */
@JvmSuppressWildcards
class CachingVodMovieDetailsSource(
    private val delegate: @JvmSuppressWildcards VodMovieDetailsSource,
    private val store: @JvmSuppressWildcards MediaMetadataStore,
    private val nowMillis: @JvmSuppressWildcards () -> Long,
) : VodMovieDetailsSource {
    override suspend fun details(profile: @JvmSuppressWildcards ConnectionProfile, movieId: @JvmSuppressWildcards VodMovieId, fallbackTitle: @JvmSuppressWildcards String, trace: @JvmSuppressWildcards CatalogLoadTrace?): @JvmSuppressWildcards VodMovieDetailsResult =
        save(profile, delegate.details(profile, movieId, fallbackTitle, trace))

    override suspend fun details(profile: ConnectionProfile, movieId: VodMovieId, fallbackTitle: String): VodMovieDetailsResult =
        save(profile, delegate.details(profile, movieId, fallbackTitle))

    private suspend fun save(profile: ConnectionProfile, result: VodMovieDetailsResult): VodMovieDetailsResult {
        // Non-success results skip the store and are returned exactly as the delegate produced
        // them.
        if (result is VodMovieDetailsResult.Success) {
            try {
                store.put(
                    result.details.toCachedMetadata(
                        connectionId = profile.id,
                        nowMillis = nowMillis(),
                    ),
                )
            } catch (e: CancellationException) {
                // This must come before the generic catch. CancellationException is an Exception,
                // and swallowing it would let a cancelled coroutine carry on.
                throw e
            } catch (_: Exception) {
                // intentionally swallowed: see class KDoc
            }
        }
        // The same instance is returned whether the write succeeded or failed.
        return result
    }
}
