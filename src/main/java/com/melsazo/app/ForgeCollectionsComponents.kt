package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.UserCollection

private const val CollectionFeedbackMs = 3_000L

// Cover tints, indexed by a collection's tint index.
private val CollectionTints: List<ForgeCollectionTint> = listOf(
    ForgeCollectionTint(Color(0xFF0E2A33), Color(0xFF1F5C6B)),
    ForgeCollectionTint(Color(0xFF1A1C3A), Color(0xFF3B3F7E)),
    ForgeCollectionTint(Color(0xFF2A1730), Color(0xFF5E3468)),
    ForgeCollectionTint(Color(0xFF2E2210), Color(0xFF6E5126)),
    ForgeCollectionTint(Color(0xFF301418), Color(0xFF6C2C35)),
    ForgeCollectionTint(Color(0xFF13281C), Color(0xFF2E5C41)),
    ForgeCollectionTint(Color(0xFF152234), Color(0xFF2F4E72)),
    ForgeCollectionTint(Color(0xFF2E1B14), Color(0xFF6B3E2B)),
)

// Tint not tied to any particular collection.
val ForgeCollectionNeutralTint =
    ForgeCollectionTint(Color(0xFF111A26), Color(0xFF1C2A3B))

private val CoverDecodeW: Dp = 120.dp
private val CoverDecodeH: Dp = 180.dp

/** The cover tint for a collection, chosen by its tint index. */
fun forgeCollectionTint(id: CollectionId): ForgeCollectionTint =
    CollectionTints[forgeCollectionTintIndex(id)]

/** The accent color for a collection item type. */
fun forgeCollectionTypeColor(type: CollectionItemType): Color = when (type) {
    CollectionItemType.Movie -> ForgeCinematicColors.accent
    CollectionItemType.Series -> ForgeCinematicColors.gold
    CollectionItemType.Live -> ForgeCinematicColors.live
}

/**
 * Cover art for [collection]. Starts from the catalog's own artwork and, when metadata is
 * available, fills in non-live candidates without an image from cached metadata.
 */
@Composable
fun rememberCollectionCoverArt(
    collection: UserCollection,
    catalog: ForgeCollectionCatalog,
): State<List<ForgeCollectionArt>> {
    val munged = collection.entries
    // Keyed on the entries rather than the collection, so candidates are recomputed only when the
    // entries change.
    val candidates = remember(munged) { forgeCollectionCoverCandidates(collection) }
    val inclusive = remember(candidates, catalog) {
        candidates.mapNotNull { ref -> forgeCollectionArt(ref, catalog.info(ref), null) }
    }
    // Look up cached metadata for non-live candidates lacking artwork, then rebuild the covers.
    return produceState(inclusive, candidates, catalog) {
        val needsCache = candidates.filter { ref ->
            ref.type != CollectionItemType.Live && catalog.info(ref)?.imageUrl == null
        }
        if (needsCache.isEmpty() || catalog.metadata == null) {
            // On a restart the state keeps the previous collection's covers, so it is reset to the
            // catalog-only list even when no lookups run.
            value = inclusive
        } else {
            // Refs that already have an image are never looked up, so metadata[ref] gives null for
            // them and they keep their catalog artwork.
            val metadata = LinkedHashMap<CollectionItemRef, CachedMediaMetadata?>(
                needsCache.size.coerceAtLeast(16),
            )
            for (ref in needsCache) {
                metadata[ref] = catalog.cachedMetadata(ref)
            }
            // Rebuilds from every candidate, not just the looked-up ones, so the covers stay in
            // candidate order.
            value = candidates.mapNotNull { ref ->
                forgeCollectionArt(ref, catalog.info(ref), metadata[ref])
            }
        }
    }
}

/**
 * The first non-empty cached backdrop URL among the collection's non-live cover candidates,
 * or null if there is none.
 */
@Composable
fun rememberCollectionBackdrop(
    collection: UserCollection?,
    catalog: ForgeCollectionCatalog,
): State<String?> {
    val munged = collection?.entries
    val candidates = remember(munged) { collection?.let { forgeCollectionCoverCandidates(it) } ?: emptyList() }
    return produceState<String?>(null, candidates, catalog) {
        // Clears the previous collection's backdrop on restart, so it never shows while this
        // search runs or when none is found.
        value = null
        if (catalog.metadata == null) return@produceState
        for (ref in candidates) {
            if (ref.type == CollectionItemType.Live) continue
            // A blank or whitespace-only URL counts as no backdrop, and the search moves on to the
            // next candidate.
            val backdrop = catalog.cachedMetadata(ref)?.backdropUrl?.trim().orEmpty()
            if (backdrop.isNotEmpty()) {
                value = backdrop
                return@produceState
            }
        }
    }
}
