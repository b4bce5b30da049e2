/*
 * Lists the four orderings that sortCatalogItems accepts.
 */
package com.melsazo.app.shared.presentation.catalog

enum class CatalogSortMode {
    RecentlyAdded,
    OldestAdded,
    TitleAscending,
    TitleDescending,
}
