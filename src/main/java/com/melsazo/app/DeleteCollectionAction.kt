/*
 * Wraps deleting one collection on one connection as a suspend lambda that returns true only when
 * the gateway result counts as a success.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.UserCollection

private class DeleteCollectionAction(
    private val gateway: ForgeCollectionsGateway,
    private val connectionId: ConnectionId,
    private val collection: UserCollection
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = gateway.delete(connectionId, collection.id).isForgeSuccess()
}
