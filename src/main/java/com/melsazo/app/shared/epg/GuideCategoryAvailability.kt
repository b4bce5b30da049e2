/*
 * Guide category status: still loading, some present, or none.
 */
package com.melsazo.app.shared.epg

enum class GuideCategoryAvailability {
    LoadingCategories,
    CategoriesAvailable,
    CategoriesEmpty,
}
