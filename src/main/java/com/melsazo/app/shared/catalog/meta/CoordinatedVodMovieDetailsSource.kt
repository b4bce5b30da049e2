/*
 * Wraps another VodMovieDetailsSource so that movie-details lookups go through the coordinator's
 * explicit call in the same way as series lookups. Each overload defers its delegate call as the
 * fetch lambda. The key combines the profile id, the Movie type and the raw movie id.
 */
package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsResult
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsSource
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionProfile

/** Routes VOD details through the explicit lane of the metadata coordinator. */
class CoordinatedVodMovieDetailsSource(
    private val delegate: VodMovieDetailsSource,
    private val coordinator: MediaMetadataEnrichmentCoordinator,
) : VodMovieDetailsSource {
    /**
     * Fetches without a trace. The delegate is reached only when the coordinator invokes the
     * lambda.
     */
    override suspend fun details(
        profile: ConnectionProfile,
        movieId: VodMovieId,
        fallbackTitle: String,
    ): VodMovieDetailsResult = run(profile, movieId) {
        delegate.details(profile, movieId, fallbackTitle)
    }

    /**
     * Forwards the optional trace to the delegate but is otherwise identical to the overload
     * above.
     */
    override suspend fun details(
        profile: ConnectionProfile,
        movieId: VodMovieId,
        fallbackTitle: String,
        trace: CatalogLoadTrace?,
    ): VodMovieDetailsResult = run(profile, movieId) {
        delegate.details(profile, movieId, fallbackTitle, trace)
    }

    /**
     * adopt casts a value that the coordinator supplies to VodMovieDetailsResult.Success and
     * yields null for anything else. isSuccess marks only Success as a successful fetch.
     */
    private suspend fun run(
        profile: ConnectionProfile,
        id: VodMovieId,
        fetch: suspend () -> VodMovieDetailsResult,
    ): VodMovieDetailsResult = coordinator.explicit(
        key = MediaMetadataKey(profile.id, MediaMetadataType.Movie, id.value),
        adopt = { value ->
            value as? VodMovieDetailsResult.Success
        },
        isSuccess = { result -> result is VodMovieDetailsResult.Success },
        fetch = fetch,
    )
}
