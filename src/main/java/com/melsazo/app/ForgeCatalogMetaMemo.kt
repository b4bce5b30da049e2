package com.melsazo.app

import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata

/**
 * Metadata already looked up per item id for one catalog; a failed lookup is kept as null so it
 * is not repeated.
 */
class ForgeCatalogMetaMemo {
    private val entries = HashMap<String, CachedMediaMetadata?>()

    fun contains(id: String): Boolean = entries.containsKey(id)

    fun get(id: String): CachedMediaMetadata? = entries[id]

    fun put(id: String, metadata: CachedMediaMetadata?) {
        entries[id] = metadata
    }
}
