package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.CollectionId
import kotlin.jvm.internal.Ref

// Creates the collection and stores its id as created and pending; true when an id came back.
private class CollectionCreation(
    private val gateway: ForgeCollectionsGateway,
    private val connectionId: ConnectionId,
    private val name: String,
    private val created: Ref.ObjectRef<CollectionId?>,
    private val pendingCreated: MutableState<CollectionId?>
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        val result = gateway.create(connectionId, name)
        // created is set even when the result is null, while pendingCreated keeps its old value
        // unless an id came back.
        created.element = result
        if (result != null) pendingCreated.value = result
        return result != null
    }
}
