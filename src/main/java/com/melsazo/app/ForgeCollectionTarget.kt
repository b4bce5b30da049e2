package com.melsazo.app

import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionPresentation

/**
 * The item the picker sheet toggles membership for: its identity plus a display snapshot
 * (title and optional image).
 */
data class ForgeCollectionTarget(
    val ref: CollectionItemRef,
    val title: String,
    val imageUrl: String?,
) {
    /**
     * Rebuilt from title and imageUrl on every read, so it always matches this target's current
     * display fields.
     */
    val presentation: CollectionPresentation
        get() = CollectionPresentation(title, imageUrl)

    /** Shows only the identity, not the display snapshot. */
    override fun toString(): String = "ForgeCollectionTarget(ref=$ref)"
}
