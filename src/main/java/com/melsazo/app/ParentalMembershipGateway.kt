package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlinx.coroutines.flow.Flow

// Filters observed collections through parental access; all other calls go to the wrapped gateway.
internal class ParentalMembershipGateway(
    private val gateway: ForgeCollectionMembershipGateway,
    private val parental: ParentalCatalogAccess,
) : ForgeCollectionMembershipGateway by gateway {
    /**
     * A new filtering flow is built on each call, and the wrapped gateway's flow is collected only
     * when this one is.
     */
    override fun observe(connectionId: ConnectionId): Flow<List<UserCollection>> =
        MembershipTransformFlow(gateway.observe(connectionId), parental, connectionId)
}
