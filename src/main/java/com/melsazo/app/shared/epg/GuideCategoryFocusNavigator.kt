/*
 * Moves category focus by delta through the list, clamping at both ends.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

object GuideCategoryFocusNavigator {
    fun adjacent(
        current: LiveCategoryId,
        available: List<GuideCategoryEntry>,
        delta: Int,
    ): LiveCategoryId {
        if (available.isEmpty()) return current

        // An id not in the list counts as index 0, so delta 1 lands on index 1.
        val currentIndex = available.indexOfFirst { it.id == current }
            .takeIf { it >= 0 } ?: 0

        // Index 2 plus delta 5 in a 4-item list clamps to 3.
        val nextIndex = (currentIndex + delta).coerceIn(0, available.lastIndex)

        return available[nextIndex].id
    }
}
