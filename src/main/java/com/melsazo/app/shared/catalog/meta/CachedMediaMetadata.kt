package com.melsazo.app.shared.catalog.meta

/**
 * Enriched metadata for a catalog item, keyed by [MediaMetadataKey].
 */
public data class CachedMediaMetadata(
    val key: MediaMetadataKey,
    val title: String? = null,
    val originalTitle: String? = null,
    val plot: String? = null,
    val year: Int? = null,
    val genre: String? = null,
    val rating: Double? = null,
    val durationSeconds: Long? = null,
    val posterUrl: String? = null,
    /** All known backdrop URLs; [backdropUrl] exposes the first one. */
    val backdropUrls: List<String> = emptyList(),
    val updatedAtMillis: Long,
) {
    /** The primary backdrop URL, i.e. the first of [backdropUrls] (if any). */
    val backdropUrl: String? get() = backdropUrls.firstOrNull()

    // Only the type is shown; the identifier is kept out of the string form.
    override fun toString(): String = "CachedMediaMetadata(type=${key.type}, id=[redacted])"
}
