/*
 * Models a home-screen continue-watching entry as one of two sealed cases, a movie or a series
 * episode, which share a timestamp, a title, an optional image and an optional progress. Each case
 * builds stableKey from its own id with a kind prefix. Both cases override toString so that no
 * field values are printed.
 */
package com.melsazo.app.shared.presentation.home

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.vod.VodMovieId

public sealed interface HomeContinueWatchingItem {

    public val updatedAtMillis: Long

    public val title: String

    public val imageUrl: String?

    public val progressFraction: Float?

    public val stableKey: String

    public data class Movie(
        val movieId: VodMovieId,
        override val updatedAtMillis: Long,
        override val title: String,
        override val imageUrl: String?,
        override val progressFraction: Float?,
    ) : HomeContinueWatchingItem {
        /**
         * Computed once at construction, so an id value of 42 gives "movie:42"; because it is not
         * a constructor property it stays out of equals and hashCode, but each copy computes it
         * again.
         */
        override val stableKey: String = "movie:${movieId.value}"

        /**
         * Replaces the generated data-class output, so the id, title, image and progress are never
         * printed.
         */
        override fun toString(): String {
            return "HomeContinueWatchingItem.Movie(id=[redacted])"
        }
    }

    public data class Episode(
        val seriesId: SeriesId,
        val episodeId: SeriesEpisodeId,
        val seasonNumber: Int?,
        val episodeNumber: Int?,
        val episodeTitle: String?,
        override val updatedAtMillis: Long,
        override val title: String,
        override val imageUrl: String?,
        override val progressFraction: Float?,
    ) : HomeContinueWatchingItem {
        /**
         * Built only from episodeId, so seriesId and the season and episode numbers play no part,
         * and two items with the same episode id share a key.
         */
        override val stableKey: String = "episode:${episodeId.value}"

        override fun toString(): String {
            return "HomeContinueWatchingItem.Episode(id=[redacted])"
        }
    }
}
