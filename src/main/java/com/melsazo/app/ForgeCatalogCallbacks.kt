/*
 * Groups the catalog's action handlers as function values passed around as one object. Most
 * handlers take a String argument, manageCategory defaults to null, and interactive defaults to
 * true.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.catalog.CatalogSortMode

class ForgeCatalogCallbacks(
    val retry: () -> Unit,
    val refresh: () -> Unit,
    val selectCategory: (String) -> Unit,
    val search: (String) -> Unit,
    val searchCategories: (String) -> Unit,
    val sort: (CatalogSortMode) -> Unit,
    val toggleFavorite: (String) -> Unit,
    val setWatched: (String, Boolean) -> Unit,
    val openDetails: (String, ForgeCatalogSnapshot) -> Unit,
    val manageCategory: ((String) -> Unit)? = null,
    val interactive: Boolean = true,
)
