/*
 * Wraps an openConnections call in a no-argument function object. A caller holds one value
 * carrying the coroutine scope, connection presenter and the shared collections, picker-target,
 * home-visibility and screen states, and can pass it wherever a () -> Unit callback is expected.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import kotlinx.coroutines.CoroutineScope

private class OpenConnectionsAction(
    private val scope: CoroutineScope,
    private val collectionsRoute: MutableState<ForgeCollectionsRoute?>,
    private val collectionsLiveCache: MutableState<ForgeCollectionsLiveCache?>,
    private val liveFromCollections: MutableState<Boolean>,
    private val collectionPickerTarget: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>,
    private val homeVisible: MutableState<Boolean>,
    private val presenter: ConnectionPresenter,
    private val screen: MutableState<ConnectionScreen>,
) : () -> Unit {
    /**
     * Each invocation forwards the same captured state holders in constructor order, so writes
     * made by openConnections land in the caller's shared state.
     */
    override fun invoke() = openConnections(
        scope,
        collectionsRoute,
        collectionsLiveCache,
        liveFromCollections,
        collectionPickerTarget,
        homeVisible,
        presenter,
        screen,
    )
}
