/*
 * Loads movie details for a profile and movie id; the traced overload defaults to ignoring the
 * trace and calling the untraced one, which implementers must provide.
 */
package com.melsazo.app.shared.catalog.vod

import com.melsazo.app.shared.catalog.CatalogLoadTrace
import com.melsazo.app.shared.domain.connection.ConnectionProfile

interface VodMovieDetailsSource {
    suspend fun details(
        profile: ConnectionProfile,
        movieId: VodMovieId,
        fallbackTitle: String,
    ): VodMovieDetailsResult

    suspend fun details(
        profile: ConnectionProfile,
        movieId: VodMovieId,
        fallbackTitle: String,
        trace: CatalogLoadTrace?,
    ): VodMovieDetailsResult = details(profile, movieId, fallbackTitle)
}
