/*
 * Pairs a stable string key and title with a media metadata key.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.meta.MediaMetadataKey

data class HomeEnrichmentTarget(
    val stableKey: String,
    val key: MediaMetadataKey,
    val title: String
)
