/*
 * Declares the coroutine contract the Collections screens use to read and change one connection's
 * saved collections. `observe` streams the collection list as a Flow, while the suspend functions
 * create, rename, delete and reorder collections or remove and reorder their items.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.CollectionChange
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlinx.coroutines.flow.Flow

/**
 * Coroutine-facing boundary for persisted collections and the reactive library.
 */
interface ForgeCollectionsGateway {
    fun observe(connectionId: ConnectionId): Flow<List<UserCollection>>
    /**
     * Unlike the other mutations, creation returns a nullable CollectionId rather than a
     * CollectionChange, so callers must handle null.
     */
    suspend fun create(connectionId: ConnectionId, name: String): CollectionId?
    suspend fun rename(connectionId: ConnectionId, id: CollectionId, name: String): CollectionChange
    suspend fun delete(connectionId: ConnectionId, id: CollectionId): CollectionChange
    /**
     * The desired order is passed as a whole list of ids, not as a single move.
     */
    suspend fun reorder(connectionId: ConnectionId, orderedIds: List<CollectionId>): CollectionChange
    suspend fun removeItem(
        connectionId: ConnectionId,
        id: CollectionId,
        ref: CollectionItemRef,
    ): CollectionChange

    /**
     * Item order is likewise given as a complete list of refs for one collection.
     */
    suspend fun reorderItems(
        connectionId: ConnectionId,
        id: CollectionId,
        orderedRefs: List<CollectionItemRef>,
    ): CollectionChange
}
