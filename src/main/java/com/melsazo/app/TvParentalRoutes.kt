/*
 * Wraps movie and series detail sources and a metadata store so that parental access rules from
 * ParentalCatalogAccess gate what they return. Detail loads ask for a permit before calling the
 * wrapped source and fail at once when none is given. The returned permit is checked again after
 * loading. Store reads check each key before reaching the wrapped store and again on the result,
 * dropping anything whose key no longer matches the request. Store members not overridden here
 * pass straight to the wrapped store through delegation.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.catalog.meta.CachedEpisodeMetadata
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataKey
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.catalog.meta.MediaMetadataType
import com.melsazo.app.shared.catalog.series.SeriesDetailsResult
import com.melsazo.app.shared.catalog.series.SeriesDetailsSource
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsResult
import com.melsazo.app.shared.catalog.vod.VodMovieDetailsSource
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog

internal fun ParentalCatalogAccess.moviesSource(
    source: VodMovieDetailsSource,
): VodMovieDetailsSource = object : VodMovieDetailsSource {
    // Delegates to the traced overload with a new trace named "Movies", so the permission logic
    // lives in one place.
    override suspend fun details(
        profile: ConnectionProfile,
        movieId: VodMovieId,
        fallbackTitle: String,
    ): VodMovieDetailsResult = details(profile, movieId, fallbackTitle, CatalogLoadTrace("Movies", 0L))

    override suspend fun details(
        profile: ConnectionProfile,
        movieId: VodMovieId,
        fallbackTitle: String,
        trace: CatalogLoadTrace?,
    ): VodMovieDetailsResult {
        // A null permit means access is denied, so the wrapped source is never called; otherwise
        // the returned function is kept for the check after loading.
        val permitted = permit(
            id = profile.id,
            ref = ParentalContentRef(com.melsazo.app.shared.preferences.category.CategoryCatalog.Movies, movieId.value),
        ) ?: return VodMovieDetailsResult.Failure
        val result = source.details(profile, movieId, fallbackTitle, trace)
        // The permit is re-checked after loading, since access may have changed meanwhile.
        return if (permitted()) result else VodMovieDetailsResult.Failure
    }
}

internal fun ParentalCatalogAccess.seriesSource(
    source: SeriesDetailsSource,
): SeriesDetailsSource = object : SeriesDetailsSource {
    // Delegates to the traced overload with a new trace named "Series".
    override suspend fun details(
        profile: ConnectionProfile,
        seriesId: SeriesId,
        fallbackTitle: String,
    ): SeriesDetailsResult = details(profile, seriesId, fallbackTitle, CatalogLoadTrace("Series", 0L))

    override suspend fun details(
        profile: ConnectionProfile,
        seriesId: SeriesId,
        fallbackTitle: String,
        trace: CatalogLoadTrace?,
    ): SeriesDetailsResult {
        // A null permit denies access before any load is started.
        val permitted = permit(
            id = profile.id,
            ref = ParentalContentRef(com.melsazo.app.shared.preferences.category.CategoryCatalog.Series, seriesId.value),
        ) ?: return SeriesDetailsResult.Failure
        val result = source.details(profile, seriesId, fallbackTitle, trace)
        // The permit is re-checked after loading, since access may have changed meanwhile.
        return if (permitted()) result else SeriesDetailsResult.Failure
    }
}

internal fun ParentalCatalogAccess.presentationStore(
    store: MediaMetadataStore,
): MediaMetadataStore = object : MediaMetadataStore by store {
    // Denied keys never reach the store. A fetched entry is kept only if its own key equals the
    // requested one and access still holds after the suspend.
    override suspend fun get(key: MediaMetadataKey): CachedMediaMetadata? =
        key.takeIf { allowed(it) }?.let { store.get(it) }?.takeIf { metadata ->
            metadata.key == key && allowed(key)
        }

    override suspend fun getMany(
        keys: Collection<MediaMetadataKey>,
    ): Map<MediaMetadataKey, CachedMediaMetadata> {
        // A linked set keeps the caller's order and drops duplicate keys before the store is
        // asked.
        val allowedKeys = keys.filterTo(linkedSetOf(), ::allowed)
        // Skips the store call when every key is denied or the input is empty.
        if (allowedKeys.isEmpty()) return emptyMap()
        // Drops any entries the store returned for keys that were not requested, entries whose
        // stored key differs from the map key, and keys whose access was lost meanwhile.
        return store.getMany(allowedKeys).filterTo(linkedMapOf()) { (requestedKey, metadata) ->
            requestedKey in allowedKeys && metadata.key == requestedKey && allowed(requestedKey)
        }
    }

    override suspend fun episode(
        connectionId: ConnectionId,
        seriesId: String,
        episodeId: String,
    ): CachedEpisodeMetadata? {
        // Episodes are gated by their parent series, so the check uses a Series key built from the
        // series id.
        val key = MediaMetadataKey(connectionId, MediaMetadataType.Series, seriesId)
        return if (allowed(key)) {
            // Also rejects an episode whose ids differ from the ones asked for.
            store.episode(connectionId, seriesId, episodeId)?.takeIf {
                it.connectionId == connectionId &&
                    it.seriesId == seriesId &&
                    it.episodeId == episodeId &&
                    allowed(key)
            }
        } else {
            null
        }
    }

    // Only the Movie type maps to the Movies catalog; every other metadata type is checked against
    // Series.
    fun allowed(key: MediaMetadataKey): Boolean =
        canPresent(
            id = key.connectionId,
            ref = ParentalContentRef(
                catalog = if (key.type == MediaMetadataType.Movie) {
                    com.melsazo.app.shared.preferences.category.CategoryCatalog.Movies
                } else {
                    com.melsazo.app.shared.preferences.category.CategoryCatalog.Series
                },
                id = key.providerId,
            ),
        )
}
