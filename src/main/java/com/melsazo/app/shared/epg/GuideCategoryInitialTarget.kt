package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

/**
 * Pending waits for categories to load, Resolved carries the list index to focus, and Empty means
 * there is nothing to focus.
 */
sealed interface GuideCategoryInitialTarget {
    data class Pending(val categoryId: LiveCategoryId) : GuideCategoryInitialTarget

    data class Resolved(
        val categoryId: LiveCategoryId,
        val index: Int,

        /**
         * Indica que el ID preferido no estaba disponible y se eligió la primera categoría disponible.
         */
        val usedFallback: Boolean,
    ) : GuideCategoryInitialTarget

    data object Empty : GuideCategoryInitialTarget
}
