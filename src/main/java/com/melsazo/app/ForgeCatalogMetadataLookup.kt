package com.melsazo.app

import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.catalog.meta.MediaMetadataType
import kotlinx.coroutines.flow.Flow

/**
 * Metadata for a focused catalog item: [lookup] reads what is already stored, [enrich] fetches
 * more and emits each improved entry.
 */
interface ForgeCatalogMetadataLookup {
    suspend fun lookup(type: MediaMetadataType, providerId: String): CachedMediaMetadata?

    fun enrich(type: MediaMetadataType, providerId: String, title: String): Flow<CachedMediaMetadata?>
}
