/*
 * Carries a category catalog, a lock flag and category entries as one value-equal record.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryEntry

data class ForgeLockWrite(
    val catalog: CategoryCatalog,
    val locked: Boolean,
    val categories: List<CategoryEntry>,
)
