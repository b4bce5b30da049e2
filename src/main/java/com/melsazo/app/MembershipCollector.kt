/*
 * Serves as the downstream adapter for MembershipTransformFlow. It swaps each list of user
 * collections for the parental-filtered result for one fixed connection before handing it on.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.collections
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlinx.coroutines.flow.FlowCollector

// Passes each emitted list downstream after parental filtering.
internal class MembershipCollector(
    private val collector: FlowCollector<List<UserCollection>>,
    private val parental: ParentalCatalogAccess,
    private val connectionId: ConnectionId,
) : FlowCollector<List<UserCollection>> {
    override suspend fun emit(value: List<UserCollection>) {
        // Exactly one filtered list goes out per upstream list; none are dropped or merged.
        collector.emit(parental.collections(connectionId, value))
    }
}
