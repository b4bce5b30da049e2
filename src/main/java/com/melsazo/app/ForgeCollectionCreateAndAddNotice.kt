package com.melsazo.app

import android.content.res.Resources

import com.melsazo.app.shared.domain.connection.ConnectionId

/**
 * Creates a new collection holding the target and reports the outcome: created and added,
 * created only, or the given failure notice.
 */
internal suspend fun forgeCollectionCreateAndAddNotice(
    gateway: ForgeCollectionMembershipGateway,
    connectionId: ConnectionId,
    name: String,
    target: ForgeCollectionTarget,
    onNotice: (String) -> Unit,
    resources: Resources,
    failed: String,
) {
    // CreatedOnly still names the collection: the collection was created even though the target
    // did not get added, so the notice says which one exists.
    when (val outcome = forgeCreateAndAdd(gateway, connectionId, name, target.ref, target.presentation)) {
        is ForgeCreateAndAddOutcome.CreatedAndAdded ->
            onNotice(resources.getString(R.string.collection_feedback_created_added, outcome.collectionName))
        is ForgeCreateAndAddOutcome.CreatedOnly ->
            onNotice(resources.getString(R.string.collection_feedback_created_only, outcome.collectionName))
        // Failed carries no collection name, so the caller's prepared failed text is shown
        // unchanged.
        ForgeCreateAndAddOutcome.Failed -> onNotice(failed)
    }
}
