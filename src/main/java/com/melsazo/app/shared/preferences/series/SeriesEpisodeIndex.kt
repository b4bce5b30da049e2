/*
 * Flattens a series' seasons into one ordered list of episodes, keyed by connection and series.
 * Each entry is numbered by its position across all seasons.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesDetails
import com.melsazo.app.shared.domain.connection.ConnectionId

data class SeriesEpisodeIndex(
    val key: SeriesEpisodeIndexKey,
    val episodes: List<SeriesEpisodeIndexEntry>,
    val isComplete: Boolean,
) {
    /**
     * The key is left out, so logs show only the episode count and completeness.
     */
    override fun toString(): String =
        "SeriesEpisodeIndex(key=[redacted], episodes=${episodes.size}, complete=$isComplete)"

    companion object {
        fun from(
            connectionId: ConnectionId,
            details: SeriesDetails,
        ): SeriesEpisodeIndex {
            // Regular seasons keep their source order and season 0 goes last, e.g. seasons 0, 1, 2
            // become 1, 2, 0. Negative season numbers match neither filter and are dropped.
            val orderedSeasons =
                details.seasons
                    .filter { it.seasonNumber > 0 }
                    .plus(details.seasons.filter { it.seasonNumber == 0 })
            val episodes =
                orderedSeasons
                    .asSequence()
                    .flatMap { it.episodes.asSequence() }
                    .mapIndexed { index, episode ->
                        SeriesEpisodeIndexEntry(
                            episodeId = episode.id,
                            seasonNumber = episode.seasonNumber,
                            episodeNumber = episode.episodeNumber,
                            playbackOrder = index,
                        )
                    }.toList()

            return SeriesEpisodeIndex(
                key =
                    SeriesEpisodeIndexKey(
                        connectionId = connectionId,
                        seriesId = details.seriesId,
                    ),
                episodes = episodes,
                isComplete = !details.isTruncated,
            )
        }
    }
}
