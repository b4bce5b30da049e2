/*
 * One collection entry as the grid shows it: its reference, position, availability and optional
 * display fields.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionItemAvailability
import com.melsazo.app.shared.preferences.collections.CollectionItemRef

data class ForgeCollectionItemRow(
    val ref: CollectionItemRef,
    val position: Int,
    val availability: CollectionItemAvailability,
    val title: String?,
    val imageUrl: String?,
) {
    /**
     * Derived from ref on every read, so rows with equal refs share a key.
     */
    val key: String
        get() = forgeCollectionItemKey(ref)
}
