/*
 * Builds display metadata for continue-watching items from the metadata store, and merges later
 * snapshots into existing entries. resolveHomeMetadata batches one lookup per distinct title key,
 * adds per-episode lookups, and returns a map keyed by each item's stableKey, leaving out items
 * with nothing to show. enrichedWith overlays a newer cached snapshot onto an entry, or onto an
 * empty one.
 */
package com.melsazo.app.shared.presentation.home

import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataKey
import com.melsazo.app.shared.catalog.meta.MediaMetadataStore
import com.melsazo.app.shared.catalog.meta.MediaMetadataType
import com.melsazo.app.shared.domain.connection.ConnectionType
import java.util.concurrent.CancellationException

/**
 * Resolves artwork + plot for the "Continue Watching" rail
 * (see [HomeItemMeta]). Movie rows resolve from the movie metadata cache;
 * episode rows additionally resolve the per-episode metadata cache for the
 * episode overview and still.
 */
internal suspend fun resolveHomeMetadata(
    store: MediaMetadataStore,
    state: HomeState.Ready,
): Map<String, HomeItemMeta> {
    // Only Xtream connections with a non-empty rail reach the store; all others get an empty map.
    if (state.connectionType != ConnectionType.Xtream || state.continueWatching.isEmpty()) {
        return emptyMap()
    }
    return try {
        // Episodes are keyed by their series under the Series type, so every episode of one series
        // shares a key.
        fun key(item: HomeContinueWatchingItem): MediaMetadataKey = when (item) {
            is HomeContinueWatchingItem.Movie -> MediaMetadataKey(
                connectionId = state.connectionId,
                type = MediaMetadataType.Movie,
                providerId = item.movieId.value,
            )
            is HomeContinueWatchingItem.Episode -> MediaMetadataKey(
                connectionId = state.connectionId,
                type = MediaMetadataType.Series,
                providerId = item.seriesId.value,
            )
        }

        // distinct means two episodes of the same series cost one key in the batch.
        val metaByKey = store.getMany(state.continueWatching.map(::key).distinct())
        buildMap {
            state.continueWatching.forEach { item ->
                val fresh = metaByKey[key(item)]
                // Unlike the batch above, this runs one store call per episode item.
                val episodeFresh = (item as? HomeContinueWatchingItem.Episode)?.let {
                    store.episode(state.connectionId, it.seriesId.value, it.episodeId.value)
                }
                if (fresh == null && episodeFresh == null) return@forEach
                val meta = HomeItemMeta(
                    backdropUrl = fresh?.backdropUrl,
                    posterUrl = fresh?.posterUrl,
                    year = fresh?.year,
                    genre = fresh?.genre,
                    plot = fresh?.plot,
                    episodePlot = episodeFresh?.plot,
                    episodeThumbnailUrl = episodeFresh?.thumbnailUrl,
                ).takeIf { it.hasContent } ?: return@forEach
                // Items sharing a stableKey overwrite each other, so the last one wins.
                put(item.stableKey, meta)
            }
        }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; any other failure yields an empty
        // map.
        throw cause
    } catch (_: Exception) {
        emptyMap()
    }
}

/** [HomeItemMeta] whose empty fields are filled from a freshly-enriched
 *  snapshot, so background enrichment can progressively fill the rail. */
internal fun HomeItemMeta?.enrichedWith(fresh: CachedMediaMetadata): HomeItemMeta {
    val base = this ?: HomeItemMeta()
    // Non-null fresh values win: a base plot "A" with a fresh null plot stays "A". Episode fields
    // are always kept from base.
    return base.copy(
        backdropUrl = fresh.backdropUrl ?: base.backdropUrl,
        posterUrl = fresh.posterUrl ?: base.posterUrl,
        year = fresh.year ?: base.year,
        genre = fresh.genre ?: base.genre,
        plot = fresh.plot ?: base.plot,
    )
}
