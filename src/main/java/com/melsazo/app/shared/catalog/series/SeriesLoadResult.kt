/*
 * Outcome of loading a series catalog: a catalog, unavailable, or failure.
 */
package com.melsazo.app.shared.catalog.series

sealed interface SeriesLoadResult {
    data class Success(val catalog: SeriesCatalog) : SeriesLoadResult
    data object Unavailable : SeriesLoadResult
    data object Failure : SeriesLoadResult
}
