/*
 * Lists where the home screen can send the user: a shortcut section, a movie or series details
 * page, or a live channel. The details targets print no ids, only presence flags, while Section
 * and LiveChannel keep the default data-class output.
 */
package com.melsazo.app.shared.presentation.home

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.vod.VodMovieId

public sealed interface HomeNavigationTarget {

    public data class Section(
        val shortcut: HomeShortcut,
    ) : HomeNavigationTarget

    public data class MovieDetails(
        val movieId: VodMovieId,
        val title: String,
        val posterUrl: String?,
    ) : HomeNavigationTarget {
        /**
         * titlePresent is false for an empty or whitespace-only title, but posterPresent is false
         * only for null, so an empty posterUrl still counts as present.
         */
        override fun toString(): String {
            return "HomeNavigationTarget.MovieDetails(" +
                "id=[redacted], " +
                "titlePresent=${title.isNotBlank()}, " +
                "posterPresent=${posterUrl != null}" +
                ")"
        }
    }

    public data class SeriesDetails(
        val seriesId: SeriesId,
        val episodeId: SeriesEpisodeId,
        val title: String,
        val posterUrl: String?,
        val seasonNumber: Int?,
        val episodeNumber: Int?,
    ) : HomeNavigationTarget {
        /**
         * episodeTarget is true when episodeId's value has any non-whitespace character; the
         * season and episode numbers are left out of the output.
         */
        override fun toString(): String {
            return "HomeNavigationTarget.SeriesDetails(" +
                "id=[redacted], " +
                "titlePresent=${title.isNotBlank()}, " +
                "posterPresent=${posterUrl != null}, " +
                "episodeTarget=${episodeId.value.isNotBlank()}" +
                ")"
        }
    }

    public data class LiveChannel(
        val channelId: LiveChannelId,
    ) : HomeNavigationTarget
}
