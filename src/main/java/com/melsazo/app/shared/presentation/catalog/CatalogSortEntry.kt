/*
 * Holds one item together with the precomputed keys that the catalog comparators read.
 */
package com.melsazo.app.shared.presentation.catalog

internal data class CatalogSortEntry<T>(
    val item: T,
    val originalIndex: Int,
    val normalizedTitle: String,
    val providerAddedAt: Long?,
    val stableId: String,
)
