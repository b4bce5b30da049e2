/*
 * A category's id, original name and virtual flag, passed into effectiveCategories.
 */
package com.melsazo.app.shared.preferences.category

data class CategoryEntry(
    val id: String,
    val originalName: String,
    val isVirtual: Boolean = false,
)
