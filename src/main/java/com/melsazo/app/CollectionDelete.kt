/*
 * Deletes a user collection through the gateway as a suspend call that returns true only when the
 * gateway result passes isForgeSuccess.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.UserCollection

private class CollectionDelete(
    private val gateway: ForgeCollectionsGateway,
    private val connectionId: ConnectionId,
    private val deleting: UserCollection
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = gateway.delete(
        connectionId,
        deleting.id
    ).isForgeSuccess()
}
