package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionItemType

/** Member counts per content type. */
data class ForgeCollectionCounts(
    val movies: Int,
    val series: Int,
    val live: Int,
) {
    val total: Int get() = movies + series + live

    operator fun get(type: CollectionItemType): Int = when (type) {
        CollectionItemType.Movie -> movies
        CollectionItemType.Series -> series
        CollectionItemType.Live -> live
    }

    /**
     * A filter with no type means all content, so it returns the total of all three counts.
     */
    operator fun get(filter: ForgeCollectionFilter): Int =
        filter.type?.let(::get) ?: total

    /**
     * Content types with at least one member, in entry order.
     */
    val typesPresent: List<CollectionItemType>
        get() = CollectionItemType.entries.filter { get(it) > 0 }
}
