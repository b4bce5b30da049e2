package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.domain.connection.ConnectionType
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Per-connection capture surface. It holds only the connection identity and
 * emits a [ForgeCollectionTarget] through [request] when the user asks to add
 * an item to a collection.
 *
 * The capture menu can also observe whether the selected [CollectionItemRef]
 * is saved in at least one collection.
 */
class ForgeCollectionLauncher(
    val connectionId: ConnectionId,
    val connectionType: ConnectionType?,
    private val gateway: ForgeCollectionMembershipGateway,
    private val request: (ForgeCollectionTarget) -> Unit,
) {
    /** Whether the `ref` is supported for this connection (drives menu gating). */
    fun supports(ref: CollectionItemRef): Boolean =
        forgeCollectionSupports(connectionType, ref.type)

    /**
     * Open the collections picker targeting `ref`. No-op if unsupported.
     *
     * @param ref The item to capture.
     * @param title Display name of the item.
     * @param imageUrl Optional poster URL.
     */
    fun open(ref: CollectionItemRef, title: String, imageUrl: String?) {
        // Re-checked here so a caller that skipped the menu gating still never reaches request
        // with an unsupported ref; the call is silently dropped.
        if (!supports(ref)) return
        // The launcher keeps no state, so repeated calls each emit a new target, duplicates
        // included; what happens next is up to the request callback.
        request(ForgeCollectionTarget(ref, title, imageUrl))
    }

    /**
     * Observes whether `ref` is present in at least one collection for this
     * launcher's connection. Repeated values are not emitted again.
     */
    fun membership(ref: CollectionItemRef): Flow<Boolean> =
        gateway.observe(connectionId).map { collections ->
            forgeIsInAnyCollection(collections, ref)
        }.distinctUntilChanged()
}
