/*
 * Chooses where category focus starts when the guide opens, based on whether categories are
 * loading, empty or loaded. Only a loaded list gives a Resolved target with an index.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

object GuideCategoryInitialFocus {
    fun resolve(
        activeCategoryId: LiveCategoryId?,
        available: List<GuideCategoryEntry>,
        availability: GuideCategoryAvailability,
    ): GuideCategoryInitialTarget {
        return when (availability) {
            // While loading, the list cannot be checked yet, so the active id is carried as
            // Pending, or Empty when there is none.
            GuideCategoryAvailability.LoadingCategories ->
                activeCategoryId
                    ?.let(GuideCategoryInitialTarget::Pending)
                    ?: GuideCategoryInitialTarget.Empty
            GuideCategoryAvailability.CategoriesEmpty ->
                GuideCategoryInitialTarget.Empty
            GuideCategoryAvailability.CategoriesAvailable -> {
                val activeIndex = activeCategoryId?.let { active ->
                    available.indexOfFirst { it.id == active }
                }
                val firstCategory = available.firstOrNull()

                when {
                    // indexOfFirst gives -1 when the active id is not listed; for example, active
                    // X with [A, B] skips this branch and resolves A at index 0 with usedFallback
                    // true.
                    activeCategoryId != null && activeIndex != null && activeIndex >= 0 ->
                        GuideCategoryInitialTarget.Resolved(
                            categoryId = activeCategoryId,
                            index = activeIndex,
                            usedFallback = false,
                        )
                    firstCategory != null ->
                        GuideCategoryInitialTarget.Resolved(
                            categoryId = firstCategory.id,
                            index = 0,
                            usedFallback = true,
                        )
                    else -> GuideCategoryInitialTarget.Empty
                }
            }
        }
    }
}
