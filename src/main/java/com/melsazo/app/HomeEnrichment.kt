/*
 * Collects metadata for a single home item from the enrichment coordinator and publishes each
 * result into shared state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataEnrichmentCoordinator
import com.melsazo.app.shared.catalog.meta.metadataFlow
import com.melsazo.app.shared.domain.connection.ConnectionId
import java.util.concurrent.CancellationException
import kotlin.Triple

internal suspend fun enrichHomeTarget(
    homeEnrichTarget: HomeEnrichmentTarget?,
    metadataEnrichment: MediaMetadataEnrichmentCoordinator?,
    homeEnriched: MutableState<Triple<ConnectionId, String, CachedMediaMetadata>?>,
) {
    // With no target or no coordinator the function returns at once and homeEnriched keeps its
    // previous value.
    val target = homeEnrichTarget ?: return
    val coordinator = metadataEnrichment ?: return

    // Lookup failures are ignored; cancellation still propagates.
    try {
        // Each emission overwrites homeEnriched, tagged with the connection and stableKey so
        // readers can tell which item the metadata belongs to.
        coordinator.metadataFlow(
            target.key,
            target.title,
        ).collect { metadata ->
            homeEnriched.value = Triple(
                target.key.connectionId,
                target.stableKey,
                metadata,
            )
        }
    } catch (cancellation: CancellationException) {
        // This catch must come before the general Exception catch, because CancellationException
        // is itself an Exception and would otherwise be swallowed.
        throw cancellation
    } catch (_: Exception) {
    }
}
