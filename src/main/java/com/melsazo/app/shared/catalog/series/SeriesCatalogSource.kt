/*
 * Declares suspending loads of series categories and of series for a connection profile, each
 * returning a SeriesLoadResult.
 */
package com.melsazo.app.shared.catalog.series

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.domain.connection.ConnectionProfile

interface SeriesCatalogSource {
    suspend fun categories(profile: ConnectionProfile): SeriesLoadResult

    /**
     * By default the trace is ignored and the untraced overload is called, so an implementation
     * needs to override only the untraced methods.
     */
    suspend fun categories(profile: ConnectionProfile, trace: CatalogLoadTrace): SeriesLoadResult =
        categories(profile)

    suspend fun series(profile: ConnectionProfile): SeriesLoadResult

    suspend fun series(profile: ConnectionProfile, trace: CatalogLoadTrace): SeriesLoadResult =
        series(profile)
}
