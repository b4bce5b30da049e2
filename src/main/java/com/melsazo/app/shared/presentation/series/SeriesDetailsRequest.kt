/*
 * Describes what the series detail screen needs to open: an id, a title, an optional poster, and
 * an optional episode to jump to, built directly or from a catalog item.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.series.SeriesItem

/**
 * Metadata-only request for opening the series detail UI.
 *
 * Keeps [toString] safe for logs: series ids stay redacted.
 */
data class SeriesDetailsRequest(
    val seriesId: SeriesId,
    val title: String,
    val posterUrl: String? = null,
    val preferredEpisodeId: SeriesEpisodeId? = null,
    val knownSeasonNumber: Int? = null,
    val knownEpisodeNumber: Int? = null,
) {
    companion object {
        /**
         * Season and episode numbers stay null here, so episodeLabel is null for requests built
         * this way.
         */
        fun from(series: SeriesItem, preferredEpisodeId: SeriesEpisodeId? = null): SeriesDetailsRequest =
            SeriesDetailsRequest(
                seriesId = series.id,
                title = series.name,
                posterUrl = series.coverUrl,
                preferredEpisodeId = preferredEpisodeId,
            )
    }

    val episodeLabel: String?
        get() {
            val season = knownSeasonNumber ?: return null
            val episode = knownEpisodeNumber ?: return null
            // Each number is zero-padded to two digits, so season 3 episode 12 gives S03E12;
            // numbers of 100 or more keep all their digits.
            return "S${season.toString().padStart(2, '0')}E${episode.toString().padStart(2, '0')}"
        }

    /**
     * Prints only whether each field is present, so the title, poster URL and episode id never
     * appear.
     */
    override fun toString(): String =
        "SeriesDetailsRequest(seriesId=[redacted], titlePresent=${title.isNotBlank()}, " +
            "posterPresent=${posterUrl != null}, episodeTarget=${preferredEpisodeId != null})"
}
