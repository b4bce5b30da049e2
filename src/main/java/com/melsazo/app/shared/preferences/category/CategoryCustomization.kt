/*
 * Per-category settings: an optional alias, plus hidden and pinned flags.
 */
package com.melsazo.app.shared.preferences.category

data class CategoryCustomization(
    val alias: String? = null,
    val hidden: Boolean = false,
    val pinned: Boolean = false,
)
