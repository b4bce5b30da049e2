/*
 * The outcome of a series-details lookup is one of three cases: loaded details, unavailable, or
 * failure.
 */
package com.melsazo.app.shared.catalog.series

sealed interface SeriesDetailsResult {
    data class Success(val details: SeriesDetails) : SeriesDetailsResult

    data object Unavailable : SeriesDetailsResult

    data object Failure : SeriesDetailsResult
}
