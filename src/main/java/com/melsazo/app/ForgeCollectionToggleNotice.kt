/*
 * Turns a membership toggle into one user-facing message. The change itself goes to
 * forgeToggleMembership, and each outcome maps to a localized string formatted with the collection
 * name, or to the caller's prepared failure text, once the suspending toggle returns.
 */
package com.melsazo.app

import android.content.res.Resources

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.UserCollection

/**
 * Toggles the target's membership in a collection and reports the outcome: added, removed,
 * or the given failure notice.
 */
internal suspend fun forgeCollectionToggleNotice(
    gateway: ForgeCollectionMembershipGateway,
    connectionId: ConnectionId,
    collection: UserCollection,
    target: ForgeCollectionTarget,
    onNotice: (String) -> Unit,
    resources: Resources,
    failed: String,
) {
    // The name in the message comes from the outcome, not from the collection argument.
    when (val outcome = forgeToggleMembership(gateway, connectionId, collection, target.ref, target.presentation)) {
        is ForgeMembershipOutcome.Added ->
            onNotice(resources.getString(R.string.collection_feedback_added, outcome.collectionName))
        is ForgeMembershipOutcome.Removed ->
            onNotice(resources.getString(R.string.collection_feedback_removed, outcome.collectionName))
        // Failed carries no name, so the caller's failed text is passed on unformatted.
        ForgeMembershipOutcome.Failed -> onNotice(failed)
    }
}
