/*
 * Wraps another SeriesDetailsSource so that each series-details lookup goes through the
 * coordinator's explicit call rather than straight to the delegate. Both details overloads pass
 * their delegate call to run as a deferred fetch lambda. run keys the request by profile id, the
 * Series type and the raw series id, then returns whatever the coordinator returns.
 */
package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.series.SeriesDetailsResult
import com.melsazo.app.shared.catalog.series.SeriesDetailsSource
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.domain.connection.ConnectionProfile

/** Routes series details through the explicit lane of the metadata coordinator. */
class CoordinatedSeriesDetailsSource(
    private val delegate: SeriesDetailsSource,
    private val coordinator: MediaMetadataEnrichmentCoordinator,
) : SeriesDetailsSource {
    /**
     * The delegate runs only if the coordinator invokes the fetch lambda.
     */
    override suspend fun details(
        profile: ConnectionProfile,
        seriesId: SeriesId,
        fallbackTitle: String,
    ): SeriesDetailsResult = run(profile, seriesId) {
        delegate.details(profile, seriesId, fallbackTitle)
    }

    /**
     * Same route as the overload above, except that trace, possibly null, goes to the delegate
     * unchanged.
     */
    override suspend fun details(
        profile: ConnectionProfile,
        seriesId: SeriesId,
        fallbackTitle: String,
        trace: CatalogLoadTrace?,
    ): SeriesDetailsResult = run(profile, seriesId) {
        delegate.details(profile, seriesId, fallbackTitle, trace)
    }

    /**
     * The type in the key keeps a series and a movie that share an id value under one profile
     * apart. adopt narrows a coordinator-supplied value to Success, or null for any other type.
     * isSuccess tells the coordinator which fetched results count as successes.
     */
    private suspend fun run(
        profile: ConnectionProfile,
        id: SeriesId,
        fetch: suspend () -> SeriesDetailsResult,
    ): SeriesDetailsResult = coordinator.explicit(
        key = MediaMetadataKey(profile.id, MediaMetadataType.Series, id.value),
        adopt = { value ->
            value as? SeriesDetailsResult.Success
        },
        isSuccess = { result -> result is SeriesDetailsResult.Success },
        fetch = fetch,
    )
}
