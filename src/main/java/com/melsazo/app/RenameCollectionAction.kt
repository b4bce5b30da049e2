/*
 * Wraps renaming one collection on one connection to the captured name as a suspend lambda that
 * returns true only when the gateway result counts as a success.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.UserCollection

private class RenameCollectionAction(
    private val gateway: ForgeCollectionsGateway,
    private val connectionId: ConnectionId,
    private val collection: UserCollection,
    private val name: String
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = gateway.rename(connectionId, collection.id, name).isForgeSuccess()
}
