/*
 * Result of a category choice: keep the current category, or switch to the given id.
 */
package com.melsazo.app.shared.epg

import com.melsazo.app.shared.catalog.live.LiveCategoryId

sealed interface GuideCategorySelection {
    data object Unchanged : GuideCategorySelection

    data class Change(val categoryId: LiveCategoryId) : GuideCategorySelection
}
