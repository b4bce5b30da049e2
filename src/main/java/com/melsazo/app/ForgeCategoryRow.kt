package com.melsazo.app

import com.melsazo.app.shared.preferences.category.CategoryEntry

/** One category manager row derived from a category entry. */
data class ForgeCategoryRow(
    val entry: CategoryEntry,
    val section: ForgeCategorySection,
    /** Effective name: the alias when set, else the original name. */
    val name: String,
    /** Name carries an alias. */
    val renamed: Boolean,
    /** 1-based position inside [section]. */
    val position: Int,
) {
    val id: String get() = entry.id

    /** Virtual categories sit in Protected and take no action. */
    val isProtected: Boolean get() = section == ForgeCategorySection.Protected

    val pinned: Boolean get() = section == ForgeCategorySection.Pinned

    val hidden: Boolean get() = section == ForgeCategorySection.Hidden
}
