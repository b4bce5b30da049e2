/*
 * Forwards the playback-active flag to the enrichment coordinator and does nothing when the
 * coordinator is null.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.meta.MediaMetadataEnrichmentCoordinator
import com.melsazo.app.shared.catalog.meta.setPlaybackActive

internal fun applyMetadataPlaybackActive(
    metadataEnrichment: MediaMetadataEnrichmentCoordinator?,
    metadataPlaybackActive: Boolean,
) {
    metadataEnrichment?.setPlaybackActive(metadataPlaybackActive)
}
