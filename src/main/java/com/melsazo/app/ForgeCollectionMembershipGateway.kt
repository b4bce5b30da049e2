package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionChange
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionPresentation
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlinx.coroutines.flow.Flow

internal interface ForgeCollectionMembershipGateway {
    /**
     * Emits the whole collection list; ForgeCollectionLauncher.membership reduces each emission to
     * a single Boolean.
     */
    fun observe(connectionId: String): Flow<List<UserCollection>>

    suspend fun create(connectionId: String, name: String): CollectionId

    /**
     * presentation defaults to null, so callers may add an item without it.
     */
    suspend fun addItem(
        connectionId: String,
        id: String,
        ref: CollectionItemRef,
        presentation: CollectionPresentation? = null,
    ): CollectionChange

    suspend fun removeItem(
        connectionId: String,
        id: String,
        ref: CollectionItemRef,
    ): CollectionChange
}
