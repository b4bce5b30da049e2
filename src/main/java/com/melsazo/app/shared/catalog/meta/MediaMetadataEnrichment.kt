package com.melsazo.app.shared.catalog.meta

/**
 * Cached metadata is sufficient when it has a non-blank plot and at least
 * one image (a poster or a backdrop).
 */
fun defaultMetadataSufficiency(m: CachedMediaMetadata): Boolean =
    !m.plot.isNullOrBlank() && (m.posterUrl != null || m.backdropUrls.isNotEmpty())
