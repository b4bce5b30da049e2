package com.melsazo.app.shared.catalog.meta

/**
 * Pairs a key with its freshness; the cached metadata may be null.
 */
data class LocalMetadata(
    val key: MediaMetadataKey,
    val metadata: CachedMediaMetadata?,
    val freshness: MetadataFreshness,
) {
    // Only the type and freshness are shown; the metadata itself is left out.
    override fun toString(): String = "LocalMetadata(type=${key.type}, freshness=$freshness)"
}
