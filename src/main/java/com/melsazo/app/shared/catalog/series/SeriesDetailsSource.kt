/*
 * Defines the contract for loading series details for a connection profile as a
 * SeriesDetailsResult.
 */
package com.melsazo.app.shared.catalog.series

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.domain.connection.ConnectionProfile

interface SeriesDetailsSource {
    suspend fun details(
        profile: ConnectionProfile,
        seriesId: SeriesId,
        fallbackTitle: String,
    ): SeriesDetailsResult

    /**
     * By default this overload ignores the trace and delegates to the untraced lookup;
     * implementations must override it to use the trace.
     */
    suspend fun details(
        profile: ConnectionProfile,
        seriesId: SeriesId,
        fallbackTitle: String,
        trace: CatalogLoadTrace?,
    ): SeriesDetailsResult = details(profile, seriesId, fallbackTitle)
}
