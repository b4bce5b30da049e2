package com.melsazo.app

/**
 * Scroll and focus position of a catalog, taken when an item is opened so that returning to the
 * catalog restores the same category, the same scroll offsets and the opened item.
 */
data class ForgeCatalogSnapshot(
    val categoryId: String,
    val categoryIndex: Int,
    val categoryOffset: Int,
    val itemIndex: Int,
    val itemOffset: Int,
    val focusedItemId: String?,
)
