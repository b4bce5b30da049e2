/*
 * Turns a connection's saved collections into plain values for a collections screen, and forwards
 * collection edits to CollectionsRepository through a thin gateway. Movie, series and live lists
 * are packed into a catalog that supplies titles, images and availability for item rows and cover
 * art. Cover art is packed into a small number of columns, and per-type counts become count labels
 * and type fractions. Filters, action lists, reorder sessions and focus follow-up are worked out
 * from the lists passed in each time, with no state kept between calls.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.collections.CollectionCatalogSnapshot
import com.melsazo.app.shared.preferences.collections.CollectionChange
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemAvailability
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.CollectionPresentation
import com.melsazo.app.shared.preferences.collections.CollectionsRepository
import com.melsazo.app.shared.preferences.collections.UserCollection
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import kotlinx.coroutines.flow.Flow

/**
 * Range of tint indexes; forgeCollectionTintIndex always returns a value from 0 to this count
 * minus one.
 */
internal const val ForgeCollectionTintCount = 8
/**
 * Default number of leading entries taken as cover candidates.
 */
internal const val ForgeCoverCandidateLimit = 6
/**
 * Default column cap used by forgeCollectionCoverColumns.
 */
internal const val ForgeCoverMaxColumns = 3

/**
 * Each method passes its arguments unchanged to the repository call of the matching name and
 * returns that call's result, with no checks added.
 */
internal fun forgeCollectionsGateway(repository: CollectionsRepository): ForgeCollectionsGateway =
    object : ForgeCollectionsGateway {
        override fun observe(connectionId: ConnectionId) =
            repository.observeCollections(connectionId)

        override suspend fun create(connectionId: ConnectionId, name: String) =
            repository.createCollection(connectionId, name)

        override suspend fun rename(connectionId: ConnectionId, id: CollectionId, name: String) =
            repository.renameCollection(connectionId, id, name)

        override suspend fun delete(connectionId: ConnectionId, id: CollectionId) =
            repository.deleteCollection(connectionId, id)

        override suspend fun reorder(connectionId: ConnectionId, orderedIds: List<CollectionId>) =
            repository.reorderCollections(connectionId, orderedIds)

        override suspend fun removeItem(connectionId: ConnectionId, id: CollectionId, ref: CollectionItemRef) =
            repository.removeItem(connectionId, id, ref)

        override suspend fun reorderItems(
            connectionId: ConnectionId,
            id: CollectionId,
            orderedRefs: List<CollectionItemRef>,
        ) = repository.reorderItems(connectionId, id, orderedRefs)
    }

/** True when the change was applied or left nothing to change. */
internal fun CollectionChange.isForgeSuccess(): Boolean =
    this == CollectionChange.Applied || this == CollectionChange.Unchanged

/**
 * Builds the catalog used to judge collected items. A type whose list is null is left out of
 * the snapshot; live ids enter the snapshot only when the live list is complete, otherwise
 * they are handed over separately.
 */
internal fun forgeCollectionCatalog(
    movies: List<VodMovie>?,
    series: List<SeriesItem>?,
    live: List<LiveChannelRow>?,
    metadata: ForgeCatalogMetadataLookup? = null,
    presentations: Map<CollectionItemRef, CollectionPresentation> = emptyMap(),
    recentLive: Map<CollectionItemRef, CollectionPresentation> = emptyMap(),
    liveComplete: Boolean = true,
): ForgeCollectionCatalog {
    // These maps are built only on the first lookup of their type. NONE gives no synchronization,
    // so the info lambda must not first be called from several threads at once.
    val moviesById by lazy(LazyThreadSafetyMode.NONE) { movies?.associateBy { it.id.value } }
    val seriesById by lazy(LazyThreadSafetyMode.NONE) { series?.associateBy { it.id.value } }
    val liveById by lazy(LazyThreadSafetyMode.NONE) { live?.associateBy { it.id.value } }
    // Built eagerly even when the live list is partial, because the ids are then passed as the
    // catalog's last argument.
    val liveIds: Set<String> = live?.mapTo(HashSet(live.size)) { it.id.value } ?: emptySet()
    val idsByType = buildMap<CollectionItemType, Set<String>> {
        if (movies != null) {
            put(CollectionItemType.Movie, movies.mapTo(HashSet(movies.size)) { it.id.value })
        }
        if (series != null) {
            put(CollectionItemType.Series, series.mapTo(HashSet(series.size)) { it.id.value })
        }
        // With liveComplete false, the snapshot has no Live entry at all, just as when live is
        // null.
        if (live != null && liveComplete) {
            put(CollectionItemType.Live, liveIds)
        }
    }
    return ForgeCollectionCatalog(
        CollectionCatalogSnapshot(idsByType),
        { ref ->
            when (ref.type) {
                // An unknown id or a null list gives null info. Titles pass through
                // forgeCatalogTitleParts, and blank image URLs become null.
                CollectionItemType.Movie -> moviesById?.get(ref.providerId)?.let { movie ->
                    ForgeCollectionItemInfo(
                        forgeCatalogTitleParts(movie.name).title,
                        movie.posterUrl.forgeBlankToNull(),
                    )
                }
                CollectionItemType.Series -> seriesById?.get(ref.providerId)?.let { item ->
                    ForgeCollectionItemInfo(
                        forgeCatalogTitleParts(item.name).title,
                        item.coverUrl.forgeBlankToNull(),
                    )
                }
                // Live rows use forgeLiveName for the title and the logo URL as the image.
                CollectionItemType.Live -> liveById?.get(ref.providerId)?.let { row ->
                    ForgeCollectionItemInfo(
                        forgeLiveName(row.name).name,
                        row.logoUrl.forgeBlankToNull(),
                    )
                }
            }
        },
        metadata,
        presentations,
        recentLive,
        if (liveComplete) emptySet() else liveIds,
    )
}

/**
 * For example, "  " gives null and " a.png " gives "a.png".
 */
internal fun String?.forgeBlankToNull(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Only Xtream connections hold all three types; any other type, null included, holds only Live.
 */
internal fun forgeCollectionTypes(type: ConnectionType?): List<CollectionItemType> =
    if (type == ConnectionType.Xtream) {
        listOf(CollectionItemType.Movie, CollectionItemType.Series, CollectionItemType.Live)
    } else {
        listOf(CollectionItemType.Live)
    }

/** Filters are offered only when the connection can hold more than one item type. */
internal fun forgeCollectionFilters(type: ConnectionType?): List<ForgeCollectionFilter> {
    val types = forgeCollectionTypes(type)
    // A live-only connection gets no filters. Xtream gets All first, then every entry whose type
    // is offered, in enum order. The null check keeps All from being added twice.
    if (types.size < 2) return emptyList()
    return listOf(ForgeCollectionFilter.All) +
        ForgeCollectionFilter.entries.filter { it.type != null && it.type in types }
}

/**
 * A saved filter that is not offered falls back to All, for example Movie on a live-only
 * connection. This holds even when offered is empty.
 */
internal fun forgeCollectionEffectiveFilter(
    saved: ForgeCollectionFilter,
    offered: List<ForgeCollectionFilter>,
): ForgeCollectionFilter = if (saved in offered) saved else ForgeCollectionFilter.All

/**
 * Counts every entry by its type, so a repeated ref is counted each time it appears.
 */
internal fun forgeCollectionCounts(collection: UserCollection): ForgeCollectionCounts {
    var movies = 0
    var series = 0
    var live = 0
    for (entry in collection.entries) {
        when (entry.ref.type) {
            CollectionItemType.Movie -> movies++
            CollectionItemType.Series -> series++
            CollectionItemType.Live -> live++
        }
    }
    return ForgeCollectionCounts(movies, series, live)
}

/** A single type shows only its own count; several types show the total followed by each type. */
internal fun forgeCollectionCountParts(counts: ForgeCollectionCounts): List<ForgeCollectionCountPart> {
    // A null type marks the total part. For example, 2 movies and 3 live channels give the total
    // (null, 5) followed by one part per type, in typesPresent order.
    val typesPresent = counts.typesPresent
    return when (typesPresent.size) {
        0 -> emptyList()
        1 -> listOf(ForgeCollectionCountPart(typesPresent.single(), counts.get(typesPresent.single())))
        else -> listOf(ForgeCollectionCountPart(null, counts.total)) +
            typesPresent.map { ForgeCollectionCountPart(it, counts.get(it)) }
    }
}

internal fun forgeCollectionComposition(counts: ForgeCollectionCounts): List<Pair<CollectionItemType, Float>> {
    val total = counts.total
    // Guards against dividing by zero for an empty collection. Otherwise, 1 movie out of 4 entries
    // gives 0.25.
    if (total == 0) return emptyList()
    return counts.typesPresent.map { it to counts.get(it).toFloat() / total }
}

/**
 * Takes the first limit entries in stored order. A negative limit makes Sequence.take throw.
 */
internal fun forgeCollectionCoverCandidates(
    collection: UserCollection,
    limit: Int = ForgeCoverCandidateLimit,
): List<CollectionItemRef> =
    collection.entries.asSequence().take(limit).map { it.ref }.toList()

/** Cached poster art is never used for live channels. */
internal fun forgeCollectionArt(
    ref: CollectionItemRef,
    info: ForgeCollectionItemInfo?,
    cached: CachedMediaMetadata?,
): ForgeCollectionArt? {
    // The catalog image comes first. The cached poster is only a fallback and is dropped for Live
    // refs. With no URL there is no art.
    val url = forgeCollectionImageUrl(info?.imageUrl)
        ?: forgeCollectionImageUrl(cached?.posterUrl)?.let { if (ref.type == CollectionItemType.Live) null else it }
        ?: return null
    if (ref.type == CollectionItemType.Live) {
        // A logo carries the catalog title, or an empty string when there is no info.
        return ForgeCollectionArt.Logo(ref, url, info?.title ?: "")
    }
    return ForgeCollectionArt.Poster(ref, url)
}

/** Posters take a column each; logos are stacked two to a column. */
internal fun forgeCollectionCoverColumns(
    art: List<ForgeCollectionArt>,
    maxColumns: Int = ForgeCoverMaxColumns,
): List<ForgeCoverColumn> {
    // Posters and logos are emitted in input order until maxColumns columns exist; later art is
    // ignored.
    val columns = ArrayList<ForgeCoverColumn>(maxColumns)
    var logos = ArrayList<ForgeCollectionArt.Logo>(2)

    // A fresh buffer is made instead of clearing the old one, because the emitted Logos column
    // keeps a reference to the old list.
    fun flushLogos() {
        if (logos.isNotEmpty() && columns.size < maxColumns) {
            columns.add(ForgeCoverColumn.Logos(logos))
        }
        logos = ArrayList(2)
    }

    for (item in art) {
        if (columns.size >= maxColumns) break
        when (item) {
            is ForgeCollectionArt.Poster -> {
                // A poster closes any half-filled logo column. For example, Logo, Poster, Logo,
                // Logo, Poster with 3 columns gives Logos(1), Poster, Logos(2), and the last
                // poster is cut off by the break.
                flushLogos()
                if (columns.size < maxColumns) {
                    columns.add(ForgeCoverColumn.Poster(item))
                }
            }
            is ForgeCollectionArt.Logo -> {
                logos.add(item)
                // A full pair is emitted at once, so each Logos column holds at most two logos.
                if (logos.size == 2) flushLogos()
            }
        }
    }
    // Emits a trailing single logo if there is still room.
    flushLogos()
    return columns
}

/**
 * A string hash using factor 31 that wraps on Int overflow. For example, "ab" gives 97*31+98 =
 * 3105, and 3105 % 8 = 1.
 */
internal fun forgeCollectionTintIndex(id: CollectionId): Int {
    var hash = 0
    for (c in id.value) {
        hash = hash * 31 + c.code
    }
    // Adding the count before the second modulo keeps a negative hash in range. For example, -3
    // becomes (-3+8)%8 = 5.
    return (hash % ForgeCollectionTintCount + ForgeCollectionTintCount) % ForgeCollectionTintCount
}

/**
 * Falls back to a middle dot when no initials can be taken from the name.
 */
internal fun forgeCollectionMonogram(name: String): String =
    forgeLogoInitials(name).ifEmpty { "\u00b7" }

/** Trims, collapses whitespace and caps the length; null when nothing is left. */
internal fun forgeCollectionNameToSave(input: String): String? =
    Regex("\\s+").replace(input.trim(), " ").take(80).trim().takeIf { it.isNotEmpty() }

/**
 * Order is Open, Rename, Move, Delete. Move appears only when there are at least two collections
 * to move between.
 */
internal fun forgeCollectionActions(collectionCount: Int): List<ForgeCollectionAction> = buildList {
    add(ForgeCollectionAction.Open)
    add(ForgeCollectionAction.Rename)
    if (collectionCount > 1) add(ForgeCollectionAction.Move)
    add(ForgeCollectionAction.Delete)
}

/**
 * Prefixing the type's storage key keeps the same provider id under different types on distinct
 * keys.
 */
internal fun forgeCollectionItemKey(ref: CollectionItemRef): String =
    "${ref.type.storageKey}:${ref.providerId}"

/**
 * index is the entry's position in the full collection. It is not renumbered when
 * forgeFilterCollectionItems later drops rows.
 */
internal fun forgeCollectionItemRows(
    collection: UserCollection,
    catalog: ForgeCollectionCatalog,
): List<ForgeCollectionItemRow> =
    collection.entries.mapIndexed { index, entry ->
        val info = catalog.info(entry.ref)
        ForgeCollectionItemRow(
            entry.ref,
            index,
            catalog.availability(entry.ref),
            info?.title,
            info?.imageUrl,
        )
    }

internal fun forgeFilterCollectionItems(
    rows: List<ForgeCollectionItemRow>,
    filter: ForgeCollectionFilter,
): List<ForgeCollectionItemRow> {
    // A filter with no type, such as All, returns the same list without copying.
    if (filter.type == null) return rows
    return rows.filter { it.ref.type == filter.type }
}

/**
 * Only TemporarilyUnavailable blocks opening; every other availability allows it.
 */
internal fun forgeCollectionItemCanOpen(row: ForgeCollectionItemRow): Boolean =
    row.availability != CollectionItemAvailability.TemporarilyUnavailable

internal fun forgeCollectionItemActions(
    row: ForgeCollectionItemRow,
    visibleCount: Int,
): List<ForgeCollectionItemAction> = buildList {
    // An item that can be opened gets Watch for Live and Open for other types. Move needs at least
    // two visible rows, and Remove is always offered.
    if (forgeCollectionItemCanOpen(row)) {
        add(
            if (row.ref.type == CollectionItemType.Live) ForgeCollectionItemAction.Watch
            else ForgeCollectionItemAction.Open,
        )
    }
    if (visibleCount > 1) add(ForgeCollectionItemAction.Move)
    add(ForgeCollectionItemAction.Remove)
}

/**
 * No session is started for a key missing from order or for a single-item list. The preview starts
 * equal to the original order.
 */
internal fun <K> forgeStartReorder(order: List<K>, key: K): ForgeReorderSession<K>? =
    if (key in order && order.size > 1) ForgeReorderSession(key, order, order) else null

/** Moves the session's key by [delta] places in the preview, clamped to the list bounds. */
internal fun <K> ForgeReorderSession<K>.step(delta: Int): ForgeReorderSession<K> {
    // For example, preview [a,b,c,d] with key b and delta +5 gives index 1, target clamped to 3,
    // and the result [a,c,d,b]. A delta of 0 or a missing key returns this same session.
    val index = preview.indexOf(key)
    if (index >= 0 && delta != 0) {
        val target = (delta + index).coerceIn(0, preview.lastIndex)
        if (target != index) {
            val list = preview.toMutableList()
            // Target indexes the list after removal. Clamping it to preview.lastIndex keeps it
            // valid for moves in both directions.
            list.add(target, list.removeAt(index))
            return copy(preview = list)
        }
    }
    return this
}

/** Puts the subset's new order into the slots the subset occupies in [full]; other items keep their place. */
internal fun <K> forgeMergeSubsetOrder(full: List<K>, subsetNewOrder: List<K>): List<K> {
    // For example, full [a,b,c,d] with new subset order [d,b] fills slots 1 and 3 with d then b,
    // giving [a,d,c,b]. Subset keys absent from full are dropped from the queue.
    val subset = subsetNewOrder.toHashSet()
    val queue = ArrayDeque(subsetNewOrder.filter { it in full })
    return full.map { if (it in subset && queue.isNotEmpty()) queue.removeFirst() else it }
}

/**
 * The result depends on forgeCategoryFocusAfterChange using the FollowItem policy.
 */
internal fun forgeCollectionsFocusAfterChange(
    before: List<String>,
    after: List<String>,
    focused: String?,
): String? = forgeCategoryFocusAfterChange(before, after, focused, ForgeCategoryFocusPolicy.FollowItem)

/**
 * A column count below 1 counts as 1, so only index 0 is then in the first row.
 */
internal fun forgeGridIsFirstRow(index: Int, columns: Int): Boolean =
    index < columns.coerceAtLeast(1)

/**
 * n cells fit when n*cell + (n-1)*gap <= width, hence (width+gap)/(cell+gap). For example, 900,
 * 200 and 20 give 920/220 = 4, which is then clamped. coerceIn throws if min is greater than max.
 */
internal fun forgeCollectionsGridColumns(widthDp: Int, minCellDp: Int, gapDp: Int, min: Int, max: Int): Int =
    ((widthDp + gapDp) / (minCellDp + gapDp)).coerceIn(min, max)
