/*
 * Models the three states of a series details screen: loading, failure with a message, and loaded
 * catalog details with the user's progress and watched states. Every state carries the series id,
 * title, poster and episode label, so these can be read without checking which state is current.
 * Loaded works out its selected season and episode from a stored number and id each time they are
 * read.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress
import com.melsazo.app.shared.preferences.series.SeriesEpisodeUserState
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.vod.WatchedState

/** Series details screen model. */
sealed interface SeriesDetailsScreen {
    /**
     * Properties shared by every state, readable without a type check.
     */
    val seriesId: SeriesId
    val title: String
    val posterUrl: String?
    val episodeLabel: String?

    data class Failure(
        override val seriesId: SeriesId,
        override val title: String,
        val message: String,
        override val posterUrl: String? = null,
        override val episodeLabel: String? = null,
    ) : SeriesDetailsScreen

    /**
     * posterUrl defaults to details.coverUrl unless a caller passes one.
     */
    data class Loaded(
        override val seriesId: SeriesId,
        override val title: String,
        val details: SeriesDetails,
        val selectedSeasonNumber: Int?,
        val selectedEpisodeId: SeriesEpisodeId? = null,
        val playbackProgressByEpisodeId: Map<SeriesEpisodeId, SeriesEpisodePlaybackProgress> = emptyMap(),
        val seriesUserState: SeriesUserState? = null,
        val episodeUserStates: Map<SeriesEpisodeId, SeriesEpisodeUserState> = emptyMap(),
        val episodeWatchedStates: Map<SeriesEpisodeId, WatchedState> = emptyMap(),
        val seasonWatchedStates: Map<Int, WatchedState> = emptyMap(),
        val seriesWatchedState: WatchedState = WatchedState.Unwatched,
        override val posterUrl: String? = details.coverUrl,
        override val episodeLabel: String? = null,
    ) : SeriesDetailsScreen {
        /**
         * Null when selectedSeasonNumber is null or no season matches it; with duplicate season
         * numbers the first one wins.
         */
        val selectedSeason: SeriesSeason? get() = details.seasons.firstOrNull { it.seasonNumber == selectedSeasonNumber }
        /**
         * Only the selected season is searched, so an episode id from another season gives null.
         */
        val selectedEpisode: SeriesEpisode? get() = selectedSeason?.episodes?.firstOrNull { it.id == selectedEpisodeId }
        /**
         * Looked up by id alone, so it can be non-null even when selectedEpisode is null.
         */
        val selectedEpisodeProgress: SeriesEpisodePlaybackProgress? get() = selectedEpisodeId?.let { playbackProgressByEpisodeId[it] }
        // Keeps identifiers and titles out of logs.
        override fun toString(): String = "SeriesDetailsScreen.Loaded(seriesId=[redacted], season=$selectedSeasonNumber, episode=${selectedEpisodeId != null})"
    }

    /**
     * Has no details, so only the shared header fields are available.
     */
    data class Loading(
        override val seriesId: SeriesId,
        override val title: String,
        override val posterUrl: String? = null,
        override val episodeLabel: String? = null,
    ) : SeriesDetailsScreen
}
