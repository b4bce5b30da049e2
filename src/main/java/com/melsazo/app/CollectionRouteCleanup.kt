/*
 * Closes the collections route and clears the picker target whenever they refer to a connection
 * other than the ready one.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.domain.connection.ConnectionId
import kotlin.Pair

internal fun clearStaleCollectionState(
    readyConnectionId: ConnectionId?,
    collectionsRoute: MutableState<ForgeCollectionsRoute?>,
    collectionsLiveCache: MutableState<ForgeCollectionsLiveCache?>,
    liveFromCollections: MutableState<Boolean>,
    collectionPickerTarget: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>,
) {
    // A null ready connection leaves the route alone; only a route that fails belongsTo for a
    // known connection triggers closeCollections.
    collectionsRoute.value
        ?.takeIf { readyConnectionId != null && !it.belongsTo(readyConnectionId) }
        ?.let {
            closeCollections(
                collectionsRoute,
                collectionsLiveCache,
                liveFromCollections,
                collectionPickerTarget,
            )
        }

    // A null ready connection clears any non-null picker target, since its first element can never
    // equal null.
    if (collectionPickerTarget.value?.first != readyConnectionId) {
        collectionPickerTarget.value = null
    }
}
