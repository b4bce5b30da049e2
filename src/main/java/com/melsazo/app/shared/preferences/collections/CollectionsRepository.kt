package com.melsazo.app.shared.preferences.collections

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionProfile
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.live.ConnectionPreferencesCleanup
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Per-connection user collections. A collection is an ordered set of references to items, without
 * duplicates. [clearConnection] removes all collections of a connection.
 *
 * Presentation metadata observed for collected items is stored next to the collections, newest-wins by
 * its own timestamp, limited to refs that are in some collection and capped at 512 entries.
 */
class CollectionsRepository(
    private val store: CollectionsStore,
    /** Resolves the connection profile used to check item support and to prepare presentations for storage. */
    private val findConnection: suspend (ConnectionId) -> ConnectionProfile?,
    private val nowMillis: () -> Long,
    private val newId: () -> CollectionId,
) : ConnectionPreferencesCleanup {

    private class Outcome(
        val collections: List<UserCollection>,
        val change: CollectionChange,
    )

    // region Observation

    /**
     * Collections for [connectionId], in presentation order. An unreadable row is reported as empty.
     */
    fun observeCollections(connectionId: ConnectionId): Flow<List<UserCollection>> =
        store.observe(connectionId)
            .map { raw -> readable(connectionId, raw)?.collections.orEmpty() }
            .distinctUntilChanged()

    /** Stored presentation metadata, keyed by ref. */
    fun observePresentations(
        connectionId: ConnectionId,
    ): Flow<Map<CollectionItemRef, CollectionPresentation>> =
        store.observe(connectionId)
            .map { raw -> readable(connectionId, raw)?.presentations.orEmpty() }
            .distinctUntilChanged()

    fun observeCollection(
        connectionId: ConnectionId,
        id: CollectionId,
    ): Flow<UserCollection?> =
        observeCollections(connectionId)
            .map { collections -> collections.find { it.id == id } }
            .distinctUntilChanged()

    /** The collections of this connection that currently contain [ref], in presentation order. */
    fun observeCollectionsContaining(
        connectionId: ConnectionId,
        ref: CollectionItemRef,
    ): Flow<List<UserCollection>> =
        observeCollections(connectionId)
            .map { collections -> collections.filter { it.contains(ref) } }
            .distinctUntilChanged()

    fun observeIsInAnyCollection(
        connectionId: ConnectionId,
        ref: CollectionItemRef,
    ): Flow<Boolean> =
        observeCollectionsContaining(connectionId, ref)
            .map { containing -> containing.isNotEmpty() }
            .distinctUntilChanged()

    /**
     * A single snapshot of the current value, with unreadable rows read as empty.
     */
    suspend fun getCollections(connectionId: ConnectionId): List<UserCollection> =
        observeCollections(connectionId).first()

    suspend fun getCollection(connectionId: ConnectionId, id: CollectionId): UserCollection? =
        getCollections(connectionId).firstOrNull { it.id == id }

    /**
     * False when the collection does not exist.
     */
    suspend fun isInCollection(
        connectionId: ConnectionId,
        id: CollectionId,
        ref: CollectionItemRef,
    ): Boolean = getCollection(connectionId, id)?.contains(ref) == true

    suspend fun collectionsContaining(
        connectionId: ConnectionId,
        ref: CollectionItemRef,
    ): List<UserCollection> =
        observeCollectionsContaining(connectionId, ref).first()

    // endregion

    // region Collections

    /** Trims, collapses internal whitespace and bounds [name]; a blank name is rejected. */
    private fun cleanName(name: String): String {
        // Trimmed again after take(80), since the cut can end on a space. E.g. "  My   list "
        // becomes "My list".
        val cleaned = name.trim().replace(Regex("\\s+"), " ").take(80).trim()
        // Throws IllegalArgumentException before the store is touched.
        require(cleaned.isNotEmpty()) { "Collection name must not be blank" }
        return cleaned
    }

    suspend fun createCollection(connectionId: ConnectionId, name: String): CollectionId? {
        val cleanName = cleanName(name)
        val id = newId()
        val change = mutate(connectionId) { collections ->
            val now = nowMillis()
            Outcome(
                collections + UserCollection(
                    id = id,
                    connectionId = connectionId,
                    name = cleanName,
                    order = collections.size,
                    createdAtMillis = now,
                    updatedAtMillis = now,
                    entries = emptyList(),
                ),
                CollectionChange.Applied,
            )
        }
        // Null when nothing was written, e.g. when the stored row cannot be read.
        return id.takeIf { change == CollectionChange.Applied }
    }

    suspend fun renameCollection(
        connectionId: ConnectionId,
        id: CollectionId,
        name: String,
    ): CollectionChange {
        val cleanName = cleanName(name)
        return mutateCollection(connectionId, id) { collection ->
            if (collection.name == cleanName) {
                null
            } else {
                collection.copy(name = cleanName, updatedAtMillis = nowMillis())
            }
        }
    }

    /**
     * Removes the collection and its entries.
     */
    suspend fun deleteCollection(
        connectionId: ConnectionId,
        id: CollectionId,
    ): CollectionChange = mutate(connectionId) { collections ->
        if (collections.any { it.id == id }) {
            Outcome(collections.filterNot { it.id == id }, CollectionChange.Applied)
        } else {
            Outcome(collections, CollectionChange.CollectionNotFound)
        }
    }

    /**
     * Reorders whole collections. The stored order ends up being [orderedIds] first, then any
     * ids not supplied (in their existing relative presentation order). The caller supplies only the ORDER
     * they want, not a complete replacement list.
     */
    suspend fun reorderCollections(
        connectionId: ConnectionId,
        orderedIds: List<CollectionId>,
    ): CollectionChange = mutate(connectionId) { collections ->
        val byId = collections.associateBy { it.id }
        // Duplicates and unknown ids are ignored. E.g. [A, B, C] with orderedIds [C, X, C] becomes
        // [C, A, B].
        val first = orderedIds.distinct().mapNotNull { byId[it] }
        val second = collections.filterNot { it in first }
        val third = first + second
        // An order equal to the stored one is reported as Unchanged and nothing is written.
        if (third.map { it.id } == collections.map { it.id }) {
            Outcome(collections, CollectionChange.Unchanged)
        } else {
            Outcome(third, CollectionChange.Applied)
        }
    }

    // endregion

    // region Items

    suspend fun addItem(
        connectionId: ConnectionId,
        id: CollectionId,
        ref: CollectionItemRef,
        presentation: CollectionPresentation? = null,
    ): CollectionChange {
        val profile = findConnection(connectionId)
        // A connection that is not Xtream, or cannot be found, accepts only Live items.
        if (profile?.type != ConnectionType.Xtream && ref.type != CollectionItemType.Live) {
            return CollectionChange.UnsupportedItemType
        }

        val sanitized = presentation?.forStorage(profile, ref.type)
        val observations: Map<CollectionItemRef, CollectionPresentation> = sanitized?.let { mapOf(ref to it) }.orEmpty()
        // Observations are merged even when the item is already present, because an Unchanged
        // outcome with observations still goes through the presentation merge.
        return mutateCollection(connectionId, id, observations) { collection ->
            if (collection.contains(ref)) {
                null
            } else {
                val now = nowMillis()
                collection.copy(
                    entries = collection.entries + CollectionEntry(
                        ref = ref,
                        order = collection.entries.size,
                        addedAtMillis = now,
                    ),
                    updatedAtMillis = now,
                )
            }
        }
    }

    suspend fun updatePresentations(
        connectionId: ConnectionId,
        observations: Map<CollectionItemRef, CollectionPresentation>,
    ) {
        if (observations.isEmpty()) return
        // Without a known connection nothing is stored.
        val profile = findConnection(connectionId) ?: return
        val sanitized = observations
            .mapNotNull { (ref, presentation) ->
                presentation.forStorage(profile, ref.type)?.let { ref to it }
            }
            .toMap()
        if (sanitized.isEmpty()) return
        // The collections stay as they are; the row is written only if the merge changes a
        // presentation.
        mutate(connectionId, observations = sanitized) { collections ->
            Outcome(collections, CollectionChange.Unchanged)
        }
    }

    suspend fun removeItem(
        connectionId: ConnectionId,
        id: CollectionId,
        ref: CollectionItemRef,
    ): CollectionChange = mutateCollection(connectionId, id) { collection ->
        if (!collection.contains(ref)) {
            null
        } else {
            collection.copy(
                entries = collection.entries.filterNot { it.ref == ref },
                updatedAtMillis = nowMillis(),
            )
        }
    }

    /**
     * Reorders items within one collection. The stored order ends up being [orderedRefs] first, then any
     * refs not supplied (in their existing relative order), and every entry is re-indexed. As with
     * [reorderCollections], the caller supplies only the ORDER they want, not a replacement list.
     */
    suspend fun reorderItems(
        connectionId: ConnectionId,
        id: CollectionId,
        orderedRefs: List<CollectionItemRef>,
    ): CollectionChange = mutateCollection(connectionId, id) { collection ->
        val byRef = collection.entries.associateBy { it.ref }
        // Duplicates and refs not in the collection are ignored, as in reorderCollections.
        val first = orderedRefs.distinct().mapNotNull { byRef[it] }
        val second = collection.entries.filterNot { it in first }
        val third = first + second
        if (third.map { it.ref } == collection.entries.map { it.ref }) {
            null
        } else {
            collection.copy(entries = third, updatedAtMillis = nowMillis())
        }
    }

    // endregion

    override suspend fun clearConnection(connectionId: ConnectionId) {
        store.clearConnection(connectionId)
    }

    private suspend fun mutateCollection(
        connectionId: ConnectionId,
        id: CollectionId,
        observations: Map<CollectionItemRef, CollectionPresentation> = emptyMap(),
        change: (UserCollection) -> UserCollection?,
    ): CollectionChange = mutate(connectionId, observations) { collections ->
        val collection = collections.find { it.id == id }
            ?: return@mutate Outcome(collections, CollectionChange.CollectionNotFound)
        // Returning null means Unchanged; observations passed in are still merged by mutate.
        val replacement = change(collection) ?: return@mutate Outcome(collections, CollectionChange.Unchanged)
        // Entry positions become 0..n-1 after every change, closing the gap left by removeItem.
        val reindexed = replacement.copy(
            entries = replacement.entries.mapIndexed { index, entry -> entry.copy(order = index) },
        )
        Outcome(collections.map { if (it.id == id) reindexed else it }, CollectionChange.Applied)
    }

    /**
     * Applies [change] to the stored collections of [connectionId] and merges [observations] into the stored
     * presentations. Presentations are kept only for refs that are in some collection. An observation's
     * timestamp outside 1..now counts as now; the newer of the stored and the observed presentation wins, and
     * its missing fields are taken from the other one. The presentations are capped to the 512 most recently
     * updated. The row is left as it is when nothing changes.
     */
    private suspend fun mutate(
        connectionId: ConnectionId,
        observations: Map<CollectionItemRef, CollectionPresentation> = emptyMap(),
        change: (List<UserCollection>) -> Outcome,
    ): CollectionChange = store.update(connectionId) { raw ->
        val current = readable(connectionId, raw) ?: return@update raw to CollectionChange.StorageUnavailable
        val outcome = change(current.collections)
        // A missing collection leaves the row untouched even when observations were supplied, so
        // presentations from addItem are not merged in that case.
        if (outcome.change == CollectionChange.CollectionNotFound) {
            return@update raw to outcome.change
        }
        if (outcome.change == CollectionChange.Unchanged && observations.isEmpty()) {
            return@update raw to outcome.change
        }

        // Refs are taken from the collections after the change, so deleting a collection or
        // removing an item also drops presentations of refs no longer in any collection.
        val knownRefs = outcome.collections.asSequence()
            .flatMap { it.entries.asSequence() }
            .map { it.ref }
            .toHashSet()
        val presentations = current.presentations.filterKeys { it in knownRefs }.toMutableMap()
        // Lazy, so nowMillis is read at most once per update and not at all when there are no
        // observations.
        val now by lazy { nowMillis() }
        observations.forEach { (ref, observed) ->
            if (ref !in knownRefs) return@forEach
            val existing = presentations[ref]
            // A zero, negative or future observed timestamp counts as now.
            val observedAt = observed.updatedAtMillis.takeIf { it in 1..now } ?: now
            // A stored timestamp in the future is treated as 0, so any observation replaces it.
            val presentationAnchor = existing?.updatedAtMillis?.takeIf { it <= now } ?: 0L
            // Stored wins only when strictly newer; on a tie the observation wins. E.g. stored
            // {title "A", no image, 500} and observed {title "B", image "x", 300} give {"A", "x",
            // 500}.
            val candidate = if (existing != null && presentationAnchor > observedAt) existing else observed
            // Identity check: whichever side did not win supplies the missing fields.
            val fallback = if (candidate !== existing) existing else observed
            val title = candidate.title ?: fallback?.title
            val imageUrl = candidate.imageUrl ?: fallback?.imageUrl
            // When title and image are the same, the stored timestamp is not bumped, so the row
            // stays as it is.
            if (title == existing?.title && imageUrl == existing?.imageUrl) return@forEach
            presentations[ref] = CollectionPresentation(
                title = title,
                imageUrl = imageUrl,
                updatedAtMillis = maxOf(observedAt, presentationAnchor),
            )
        }

        // Sorting is stable, so presentations with equal timestamps keep their map order when the
        // cap cuts among them.
        if (presentations.size > 512) {
            // Keep the most recently updated presentations.
            val retained = presentations.entries
                .sortedByDescending { it.value.updatedAtMillis }
                .take(512)
                .associate { it.key to it.value }
            presentations.clear()
            presentations.putAll(retained)
        }

        // Observations that changed nothing leave the row as it was.
        if (outcome.change == CollectionChange.Unchanged && presentations == current.presentations) {
            return@update raw to outcome.change
        }

        // Collection positions are always rewritten as 0..n-1 from list order, whatever each
        // Outcome set.
        val normalized = outcome.collections.mapIndexed { index, collection -> collection.copy(order = index) }
        CollectionsCodec.encode(normalized, presentations) to outcome.change
    }

    /**
     * Any decode result other than Readable becomes null, which observers see as empty and
     * mutations as StorageUnavailable.
     */
    private fun readable(connectionId: ConnectionId, raw: String?): DecodedCollections.Readable? =
        CollectionsCodec.decode(connectionId, raw) as? DecodedCollections.Readable
}
