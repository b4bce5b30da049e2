/*
 * Keeps the stored titles and artwork of collection entries current from catalog screens, and
 * builds the collection catalog for the UI. Composable effects feed catalog lists through
 * observeCatalog, or detail objects straight into recordPresentation. recordPresentation stamps
 * each observation with one time, trims fields that only repeat cached media metadata via
 * forgeCollectionPresentationToStore, and writes the result to the repository.
 * rememberForgeCollectionCatalog reads those stored presentations back as a flow and rebuilds the
 * catalog whenever they, the live cache, the metadata lookup or the recent channels change.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import com.melsazo.app.shared.catalog.live.LiveChannel
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataKey
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.catalog.meta.MediaMetadataType
import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfileValidator
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.CollectionPresentation
import com.melsazo.app.shared.preferences.collections.CollectionsRepository
import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal fun forgeCollectionImageUrl(raw: String?): String? {
    val withoutFragment = raw?.trim()?.substringBefore('#')?.takeIf { it.length in 1..8192 } ?: return null
    val scheme = withoutFragment.substringBefore("://")
    val remainder = withoutFragment.substringAfter("://", "")
    // The authority stops at the first '/' or '?', so an '@' later in the path or query does not
    // trip the user-info check.
    val authority = remainder.substringBefore('/').substringBefore('?')
    if (authority.contains('@') ||
        ConnectionProfileValidator.normalizeHttpUrl("$scheme://$authority") == null ||
        withoutFragment.any { it.isISOControl() || it == '\\' }
    ) return null
    // Only the scheme is lowercased; the rest is copied from the original string, so host, path
    // and query keep their case.
    return "${scheme.lowercase()}${withoutFragment.substring(scheme.length)}"
}

/**
 * Returns the observations with titles and image URLs cleared where they only repeat cached movie
 * or series metadata and nothing is stored for that field yet. Any failure while reading the cache
 * returns the observations unchanged, while cancellation is rethrown so the calling coroutine
 * still stops.
 */
internal suspend fun forgeCollectionPresentationToStore(
    metadata: MediaMetadataStore?,
    connectionId: ConnectionId,
    observations: Map<CollectionItemRef, CollectionPresentation>,
    currentPresentation: suspend () -> Map<CollectionItemRef, CollectionPresentation>,
): Map<CollectionItemRef, CollectionPresentation> {
    // Without a store there is nothing to compare against, so every observation passes through.
    if (metadata == null) return observations
    val keys = observations.keys.mapNotNull { ref ->
        when (ref.type) {
            CollectionItemType.Movie ->
                ref to MediaMetadataKey(connectionId, MediaMetadataType.Movie, ref.providerId)
            CollectionItemType.Series ->
                ref to MediaMetadataKey(connectionId, MediaMetadataType.Series, ref.providerId)
            // Live channels have no metadata type and are never trimmed.
            CollectionItemType.Live -> null
        }
    }.toMap()
    if (keys.isEmpty()) return observations
    val cached = LinkedHashMap<MediaMetadataKey, CachedMediaMetadata>()
    try {
        // Keys are looked up 50 at a time; 120 keys make three calls of 50, 50 and 20.
        for (chunk in keys.values.chunked(50)) {
            cached.putAll(metadata.getMany(chunk))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        return observations
    }
    if (cached.isEmpty()) return observations
    // Stored presentations are read only after some cached metadata matched, so this lambda may
    // never run.
    val current = currentPresentation()
    return observations.mapValues { (ref, value) ->
        val stored = keys[ref]?.let { cached[it] }
        val existing = current[ref]
        // With no cached entry the observation is kept whole. Otherwise a title is dropped only
        // when none is stored yet and the parsed cached title equals the parsed observed title;
        // once a title is stored, the observed one is kept so it can replace it.
        if (stored == null) {
            value
        } else {
            // Observed fields that only repeat the cached metadata are not stored.
            val title = value.title?.takeUnless { observed ->
                existing?.title == null &&
                    stored.title?.let { forgeCatalogTitleParts(it).title } == forgeCatalogTitleParts(observed).title
            }
            // Both sides go through forgeCollectionImageUrl, so a URL that differs from the cached
            // poster only in scheme case or fragment counts as a repeat. A rejected observed URL
            // is also dropped when the cached poster is missing or rejected, since both sides
            // become null.
            val imageUrl = value.imageUrl?.takeUnless { observed ->
                existing?.imageUrl == null &&
                    forgeCollectionImageUrl(observed) == forgeCollectionImageUrl(stored.posterUrl)
            }
            value.copy(title = title, imageUrl = imageUrl)
        }
    }
}

/**
 * Builds the UI's collection catalog from stored presentations and recently watched channels,
 * recomputing only when one of its remembered inputs changes.
 */
@Composable
internal fun rememberForgeCollectionCatalog(
    repository: CollectionsRepository,
    connectionId: ConnectionId,
    liveCache: ForgeCollectionsLiveCache?,
    metadata: ForgeCatalogMetadataLookup?,
    recentlyWatched: List<HomeRecentLiveItem>,
): ForgeCollectionCatalog {
    // key drops all remembered state when the repository or connection changes, so the flow and
    // the catalog are not carried over to another connection.
    return key(repository, connectionId) {
        // The flow is remembered so that recomposition does not hand collectAsState a new flow and
        // restart collection.
        val presentationsFlow = remember {
            repository.observePresentations(connectionId)
        }
        // Until the first emission, the catalog is built from an empty map.
        val presentations by presentationsFlow.collectAsState(initial = emptyMap())
        // associate keeps list order; a channel listed twice keeps its first position but takes
        // the later title and logo.
        val orderedRecents = remember(recentlyWatched) {
            recentlyWatched.associate { recent ->
                CollectionItemRef.live(recent.channelId) to
                    CollectionPresentation(recent.title, recent.logoUrl)
            }
        }
        // complete is passed as false when there is no live cache.
        remember(presentations, liveCache, metadata, orderedRecents) {
            forgeCollectionCatalog(
                null,
                null,
                forgeCollectionsLiveCacheFor(liveCache, connectionId),
                metadata,
                presentations,
                orderedRecents,
                liveCache?.complete == true,
            )
        }
    }
}

/**
 * Launches one effect per source. Each effect restarts when its own keys change, cancelling the
 * previous run.
 */
@Composable
internal fun ObserveForgeCollectionPresentation(
    repository: CollectionsRepository,
    connectionId: ConnectionId,
    metadata: MediaMetadataStore?,
    movies: List<VodMovie>?,
    series: List<SeriesItem>?,
    live: List<LiveChannel>?,
    movieDetails: VodMovieDetails?,
    seriesDetails: SeriesDetails?,
) {
    LaunchedEffect(repository, connectionId, metadata, movies) {
        observeCatalog(
            repository,
            connectionId,
            metadata,
            movies,
            { CollectionItemRef.movie(it.id) },
            { CollectionPresentation(forgeCatalogTitleParts(it.name).title, it.posterUrl) },
        )
    }
    LaunchedEffect(repository, connectionId, metadata, series) {
        observeCatalog(
            repository,
            connectionId,
            metadata,
            series,
            { CollectionItemRef.series(it.id) },
            { CollectionPresentation(forgeCatalogTitleParts(it.name).title, it.coverUrl) },
        )
    }
    // Live channels pass no metadata store and leave it out of the keys, so they are stored
    // without trimming.
    LaunchedEffect(repository, connectionId, live) {
        observeCatalog(
            repository,
            connectionId,
            null,
            live,
            { CollectionItemRef.live(it.id) },
            { CollectionPresentation(forgeLiveName(it.name).name, it.logoUrl) },
        )
    }
    // Detail screens record their single item directly, without checking collection membership,
    // and store the title as given rather than parsed.
    LaunchedEffect(repository, connectionId, metadata, movieDetails) {
        movieDetails?.let { movie ->
            recordPresentation(repository, connectionId, metadata) {
                mapOf(
                    CollectionItemRef.movie(movie.movieId) to
                        CollectionPresentation(movie.title, movie.posterUrl),
                )
            }
        }
    }
    LaunchedEffect(repository, connectionId, metadata, seriesDetails) {
        seriesDetails?.let { series ->
            recordPresentation(repository, connectionId, metadata) {
                mapOf(
                    CollectionItemRef.series(series.seriesId) to
                        CollectionPresentation(series.title, series.coverUrl),
                )
            }
        }
    }
}

/**
 * Records presentations only for items that appear in at least one collection of this connection;
 * a null or empty list does nothing.
 */
private suspend fun <T> observeCatalog(
    repository: CollectionsRepository,
    connectionId: ConnectionId,
    metadata: MediaMetadataStore?,
    items: List<T>?,
    refOf: (T) -> CollectionItemRef,
    displayOf: (T) -> CollectionPresentation,
) {
    if (items.isNullOrEmpty()) return
    recordPresentation(repository, connectionId, metadata) {
        // This runs inside the observations lambda, so collections are read on Dispatchers.Default
        // and inside recordPresentation's error handling.
        val targets = repository.getCollections(connectionId)
            .asSequence()
            .flatMap { it.entries.asSequence() }
            .map { it.ref }
            .toHashSet()
        // With no collection entries, an empty map is still passed on to the update.
        if (targets.isEmpty()) emptyMap()
        else items.mapNotNull { item ->
            val ref = refOf(item)
            ref.takeIf { it in targets }?.to(displayOf(item))
        }.toMap()
    }
}

/**
 * Stamps, trims and stores one batch of observations. Any failure other than cancellation is
 * dropped, so a screen effect does not fail because of it.
 */
private suspend fun recordPresentation(
    repository: CollectionsRepository,
    connectionId: ConnectionId,
    metadata: MediaMetadataStore?,
    observations: suspend () -> Map<CollectionItemRef, CollectionPresentation>,
) {
    // The time is taken once, so every entry in a batch shares the same updatedAtMillis.
    val observedAt = System.currentTimeMillis()
    try {
        withContext(Dispatchers.Default) {
            val raw = observations().mapValues { (_, value) -> value.copy(updatedAtMillis = observedAt) }
            val newFields = forgeCollectionPresentationToStore(metadata, connectionId, raw) {
                // Only the first emission is read, giving a snapshot of the stored presentations
                // rather than a subscription.
                repository.observePresentations(connectionId).first()
            }
            repository.updatePresentations(connectionId, newFields)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Failures while recording presentations are ignored.
    }
}
