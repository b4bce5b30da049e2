/*
 * Describes what a parental check targets: either a category entry or a content item. Both are
 * tied to a catalog, and Content's original id and category ids may be null.
 */
package com.melsazo.app.shared.parental

import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry

sealed interface ParentalTarget {
    val catalog: CategoryCatalog

    data class Category(
        override val catalog: CategoryCatalog,
        val entry: CategoryEntry,
    ) : ParentalTarget

    data class Content(
        override val catalog: CategoryCatalog,
        val originalId: String?,
        val originalCategoryIds: Set<String>?,
    ) : ParentalTarget
}
