package com.melsazo.app.shared.catalog.meta

/** One completed (or terminal) enrichment result. */
data class MetadataUpdate(
    val local: LocalMetadata,
    val outcome: EnrichmentOutcome,
) {
    /**
     * Read from local on each access, so it always matches local.key.
     */
    val key: MediaMetadataKey get() = local.key
}
