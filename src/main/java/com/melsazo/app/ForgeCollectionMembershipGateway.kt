/*
 * Declares the per-connection collection store: watching a connection's collections, creating one,
 * and adding or removing items, each call keyed by ConnectionId.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.CollectionChange
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionPresentation
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlinx.coroutines.flow.Flow

interface ForgeCollectionMembershipGateway {
    /**
     * ForgeCollectionLauncher.membership maps each emitted list to whether the item is in any
     * collection, dropping repeated results.
     */
    fun observe(connectionId: ConnectionId): Flow<List<UserCollection>>

    suspend fun create(connectionId: ConnectionId, name: String): CollectionId?

    suspend fun addItem(
        connectionId: ConnectionId,
        id: CollectionId,
        ref: CollectionItemRef,
        presentation: CollectionPresentation? = null,
    ): CollectionChange

    /**
     * Unlike addItem, removal takes no CollectionPresentation.
     */
    suspend fun removeItem(
        connectionId: ConnectionId,
        id: CollectionId,
        ref: CollectionItemRef,
    ): CollectionChange
}
