/*
 * Wraps another collections gateway so that every write passes straight through and only
 * observation is changed to respect parental control. Observe returns a cold flow: each upstream
 * emission reads the parental settings again, resolves catalog master data where needed, and then
 * emits the list as filtered by the parental access object. Because each emission is handled in
 * full before the next, a slow catalog resolution holds back later updates.
 */
package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalStatus
import com.melsazo.app.shared.parental.collections
import com.melsazo.app.shared.parental.parentalRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.collections.CollectionChange
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.UserCollection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ParentalCollectionsGateway(
    private val gateway: ForgeCollectionsGateway,
    private val parental: ParentalCatalogAccess,
    private val resolveCatalog: suspend (ConnectionId, CategoryCatalog) -> Unit,
) : ForgeCollectionsGateway {
    /**
     * Creation and the other writes need no parental handling here and return the wrapped
     * gateway's result unchanged.
     */
    override suspend fun create(connectionId: ConnectionId, name: String): CollectionId? =
        gateway.create(connectionId, name)

    override suspend fun rename(connectionId: ConnectionId, id: CollectionId, name: String): CollectionChange =
        gateway.rename(connectionId, id, name)

    override fun observe(connectionId: ConnectionId): Flow<List<UserCollection>> {
        val upstream = gateway.observe(connectionId)
        // Every collect starts its own upstream collection, so each collector triggers its own
        // resolution work.
        return object : Flow<List<UserCollection>> {
            override suspend fun collect(collector: FlowCollector<List<UserCollection>>) {
                upstream.collect { all ->
                    // With parental control on, make sure every catalog referenced by a collection
                    // has its master data before the collections are filtered.
                    if (parental.control.settings(connectionId).status == ParentalStatus.Enabled) {
                        // Deduplicating means entries from catalogs A, A, B call hasMaster at most
                        // twice; an empty list resolves nothing.
                        all.flatMap { it.entries }
                            .map { it.ref.parentalRef().catalog }
                            .distinct()
                            .forEach { catalog ->
                            if (!parental.hasMaster(connectionId, catalog)) {
                                // Resolutions run one at a time and are awaited; an exception here
                                // ends the collecting flow.
                                resolveCatalog(connectionId, catalog)
                            }
                            }
                    }
                    // Runs whether control is enabled or not, leaving the filtering decision to
                    // the parental collections function.
                    collector.emit(parental.collections(connectionId, all))
                }
            }
        }
    }

    override suspend fun delete(connectionId: ConnectionId, id: CollectionId): CollectionChange =
        gateway.delete(connectionId, id)

    override suspend fun reorder(
        connectionId: ConnectionId,
        orderedIds: List<CollectionId>,
    ): CollectionChange = gateway.reorder(connectionId, orderedIds)

    override suspend fun removeItem(
        connectionId: ConnectionId,
        id: CollectionId,
        ref: CollectionItemRef,
    ): CollectionChange = gateway.removeItem(connectionId, id, ref)

    override suspend fun reorderItems(
        connectionId: ConnectionId,
        id: CollectionId,
        orderedRefs: List<CollectionItemRef>,
    ): CollectionChange = gateway.reorderItems(connectionId, id, orderedRefs)
}
