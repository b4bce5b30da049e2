/*
 * Decides whether a requested category should replace the active one.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

object GuideCategorySelector {
    fun choose(
        active: LiveCategoryId,
        requested: LiveCategoryId,
        available: Collection<LiveCategoryId>,
    ): GuideCategorySelection {
        // An unlisted request is ignored before the equality check, so the active category stays
        // as it is.
        if (requested !in available) return GuideCategorySelection.Unchanged
        if (requested == active) return GuideCategorySelection.Unchanged
        return GuideCategorySelection.Change(requested)
    }
}
