/*
 * Fetches untyped raw details for one key from the movie or series source, chosen by the key's
 * type. The pending item's title is passed as the fallback title.
 */
package com.melsazo.app.shared.catalog.meta

import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionProfile

internal suspend fun MediaMetadataEnrichmentCoordinator.fetchRaw(
    key: MediaMetadataKey,
    profile: ConnectionProfile,
    item: MediaMetadataEnrichmentCoordinator.Pending,
): Any? =
    when (key.type) {
        // The provider id is wrapped in the id type that each source expects.
        MediaMetadataType.Movie ->
            movies.details(
                profile = profile,
                movieId = VodMovieId(key.providerId),
                fallbackTitle = item.title,
            )

        MediaMetadataType.Series ->
            series.details(
                profile = profile,
                seriesId = SeriesId(key.providerId),
                fallbackTitle = item.title,
            )
    }
