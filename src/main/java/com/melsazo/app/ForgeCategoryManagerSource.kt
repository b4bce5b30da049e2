/*
 * Bundles a category catalog with a list of category entries as one value.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry

data class ForgeCategoryManagerSource(
    val catalog: CategoryCatalog,
    val categories: List<CategoryEntry>,
)
