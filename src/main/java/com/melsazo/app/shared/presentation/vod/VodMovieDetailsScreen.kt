/*
 * Models the movie details screen as Loading, Loaded or Failure; all three share id, title and
 * poster, so callers can read these without checking which state they hold.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress

sealed interface VodMovieDetailsScreen {
    val movieId: VodMovieId
    val title: String
    val posterUrl: String?

    data class Loading(
        override val movieId: VodMovieId,
        override val title: String,
        override val posterUrl: String? = null,
    ) : VodMovieDetailsScreen

    /**
     * posterUrl defaults to the poster inside details unless passed explicitly; playback progress
     * and user state stay null when unknown.
     */
    data class Loaded(
        override val movieId: VodMovieId,
        override val title: String,
        val details: VodMovieDetails,
        val playbackProgress: VodPlaybackProgress? = null,
        val movieUserState: VodMovieUserState? = null,
        override val posterUrl: String? = details.posterUrl,
    ) : VodMovieDetailsScreen {
        /**
         * Only Loaded replaces the generated toString, masking the id and details; Loading and
         * Failure still print all their fields.
         */
        override fun toString(): String = "VodMovieDetailsScreen.Loaded(movieId=[redacted], details=present)"
    }

    data class Failure(
        override val movieId: VodMovieId,
        override val title: String,
        val message: String,
        override val posterUrl: String? = null,
    ) : VodMovieDetailsScreen
}
