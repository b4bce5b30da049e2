/*
 * Carries the id, title and optional poster of a movie whose details are requested; from builds it
 * straight from a VodMovie.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId

data class VodMovieDetailsRequest(
    val movieId: VodMovieId,
    val title: String,
    val posterUrl: String? = null,
) {
    override fun toString(): String {
        // Hides the id and reports only whether a title and poster exist, so logging a request
        // never prints them.
        return "VodMovieDetailsRequest(movieId=[redacted], titlePresent=${title.isNotBlank()}, posterPresent=${posterUrl != null})"
    }

    companion object {
        fun from(movie: VodMovie): VodMovieDetailsRequest = VodMovieDetailsRequest(
            movieId = movie.id,
            title = movie.name,
            posterUrl = movie.posterUrl,
        )
    }
}
