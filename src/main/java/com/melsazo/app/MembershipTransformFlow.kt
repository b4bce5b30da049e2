/*
 * Presents an upstream flow of user-collection lists as a cold flow. Its collect wraps the
 * downstream collector in a MembershipCollector, so filtering happens per emission.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MembershipTransformFlow(
    private val upstream: Flow<List<UserCollection>>,
    private val parental: ParentalCatalogAccess,
    private val connectionId: ConnectionId,
) : Flow<List<UserCollection>> {
    override suspend fun collect(collector: FlowCollector<List<UserCollection>>) {
        // Each collect starts a fresh upstream collection, and nothing is cached between
        // collectors.
        upstream.collect(MembershipCollector(collector, parental, connectionId))
    }
}
