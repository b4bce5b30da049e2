/*
 * Renames the target collection to the given name through the gateway as a suspend call, returning
 * true when the result passes isForgeSuccess.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.UserCollection

private class CollectionRename(
    private val gateway: ForgeCollectionsGateway,
    private val connectionId: ConnectionId,
    private val target: UserCollection,
    private val name: String
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = gateway.rename(
        connectionId,
        target.id,
        name
    ).isForgeSuccess()
}
