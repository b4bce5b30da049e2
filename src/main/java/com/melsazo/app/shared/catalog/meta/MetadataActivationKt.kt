@file:JvmName("MetadataActivationKt")

package com.melsazo.app.shared.catalog.meta

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Stability window for focus-based enrichment.
 */
const val METADATA_STABLE_FOCUS_MILLIS: Long = 600L

/**
 * Uses Focus intent; emissions without metadata are dropped, so collectors only see loaded values.
 */
fun MediaMetadataEnrichmentCoordinator.metadataFlow(
    key: MediaMetadataKey,
    fallbackTitle: String = "",
): Flow<CachedMediaMetadata> =
    observe(
        key = key,
        intent = EnrichmentIntent.Focus,
        fallbackTitle = fallbackTitle,
    ).mapNotNull { it.metadata }

/**
 * While playback is active, queued enrichment is cancelled and the coordinator
 * paused; otherwise it resumes.
 */
fun MediaMetadataEnrichmentCoordinator.setPlaybackActive(active: Boolean) {
    // Queued work is cancelled before pausing, so it does not run after resume.
    if (active) {
        cancelQueued()
        pause()
    } else {
        resume()
    }
}
