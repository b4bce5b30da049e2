/*
 * Pairs a category with its customization and names it by its alias when one is set, else by its
 * original name.
 */
package com.melsazo.app.shared.preferences.category

data class ResolvedCategory(
    val category: CategoryEntry,
    val customization: CategoryCustomization,
) {
    val displayName: String get() = customization.alias ?: category.originalName
}
