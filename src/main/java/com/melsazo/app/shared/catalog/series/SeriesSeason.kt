/*
 * A season's episodes; toString shows only its number and episode count, omitting name and episode
 * details.
 */
package com.melsazo.app.shared.catalog.series

data class SeriesSeason(
    val seasonNumber: Int,
    val displayName: String,
    val episodes: List<SeriesEpisode>,
) {
    val episodeCount: Int
        get() = episodes.size

    override fun toString(): String = "SeriesSeason(number=$seasonNumber, episodes=$episodeCount)"
}
