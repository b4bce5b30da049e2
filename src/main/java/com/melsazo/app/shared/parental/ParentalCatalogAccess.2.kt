package com.melsazo.app.shared.parental

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.UserCollection

/** Maps a collection item reference to the parental content reference of its catalog. */
fun CollectionItemRef.parentalRef(): ParentalContentRef =
    ParentalContentRef(
        catalog = when (type) {
            CollectionItemType.Live -> CategoryCatalog.Live
            CollectionItemType.Movie -> CategoryCatalog.Movies
            CollectionItemType.Series -> CategoryCatalog.Series
        },
        providerId = providerId,
    )

/** Returns the refs whose parental decision, fetched in one batch, is [ParentalDecision.Allowed]. */
suspend fun ParentalCatalogAccess.allowedRefs(
    id: ConnectionId,
    refs: List<ParentalContentRef>,
): Set<ParentalContentRef> {
    // An empty list returns early without making a batch request.
    if (refs.isEmpty()) return emptySet()
    val decisions = decisions(id, refs)
    // Decisions are matched to refs by position, so decisions must return one entry per ref in the
    // same order.
    return refs
        .filterIndexed { index, _ -> decisions[index] == ParentalDecision.Allowed }
        .toSet()
}

/**
 * Keeps the collections of the given connection, each reduced to the entries
 * that parental access allows.
 */
suspend fun ParentalCatalogAccess.collections(
    id: ConnectionId,
    values: List<UserCollection>,
): List<UserCollection> {
    // distinct means each ref is decided once, even when several collections hold it.
    val allowed = allowedRefs(
        id,
        values
            .flatMap { it.entries }
            .map { it.ref.parentalRef() }
            .distinct(),
    )
    // Collections of other connections are dropped. A collection whose entries are all filtered
    // out is kept, empty.
    return values
        .filter { it.connectionId == id }
        .map { collection ->
            collection.copy(
                entries = collection.entries.filter { it.ref.parentalRef() in allowed },
            )
        }
}
