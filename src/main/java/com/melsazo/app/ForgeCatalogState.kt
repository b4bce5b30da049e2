/*
 * Holds one catalog screen's state: its kind, connection, categories, the selected category id,
 * the item source, search text, loading and pending flags, and the sort mode.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

data class ForgeCatalogState(
    val kind: ForgeCatalogKind,
    val connectionKey: String,
    val connectionName: String,
    val categories: List<ForgeCatalogCategory>,
    val selectedCategoryId: String,
    val items: ForgeCatalogItemSource,
    val searchQuery: String = "",
    val categorySearchQuery: String = "",
    val loadingItems: Boolean = false,
    val resultsLimited: Boolean = false,
    val projectionPending: Boolean = false,
    val sortMode: CatalogSortMode = CatalogSortMode.RecentlyAdded,
)
