/*
 * Runs a playback resolution behind a parental check. With no parental access it just resolves.
 * Otherwise it needs a permit first, and on success it attaches that permit to the source so
 * authorization can be re-checked later.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog

// The parental permit is checked again after resolving, since it may have been revoked meanwhile.
internal suspend fun resolveAuthorized(
    parental: ParentalCatalogAccess?,
    connectionId: ConnectionId,
    catalog: CategoryCatalog,
    originalId: String,
    episodeId: String? = null,
    resolve: suspend () -> PlaybackResolutionResult,
): PlaybackResolutionResult? {
    if (parental == null) return resolve()
    val reference = ParentalContentRef(catalog, originalId)
    // A null permit means the content is blocked, so resolve is never called and null is returned.
    val permit = parental.permit(connectionId, reference) ?: return null
    // When the permit has lapsed, both a Failure and a Success become null, so the caller sees no
    // error reason either.
    return when (val result = resolve()) {
        is PlaybackResolutionResult.Failure -> result.takeIf { permit.invoke() }
        is PlaybackResolutionResult.Success ->
            if (permit()) {
                PlaybackResolutionResult.Success(
                    result.source.withPermit(
                        permit,
                        PlaybackMediaIdentity(connectionId, catalog, originalId, episodeId),
                    ),
                )
            } else {
                null
            }
    }
}
