/*
 * Outcome of a movie-details lookup: Success carries mapped details, while Unavailable and Failure
 * carry no data.
 */
package com.melsazo.app.shared.catalog.vod

sealed interface VodMovieDetailsResult {
    data class Success(val details: VodMovieDetails) : VodMovieDetailsResult
    data object Unavailable : VodMovieDetailsResult
    data object Failure : VodMovieDetailsResult
}
