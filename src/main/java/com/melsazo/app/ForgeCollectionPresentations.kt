package com.melsazo.app

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionPresentation
import com.melsazo.app.shared.preferences.collections.CollectionsRepository

import kotlinx.coroutines.flow.first

/** The current snapshot of known item presentations for the connection. */
internal suspend fun forgeCollectionPresentations(
    repository: CollectionsRepository,
    connectionId: ConnectionId,
): Map<CollectionItemRef, CollectionPresentation> =
    repository.observePresentations(connectionId).first()
