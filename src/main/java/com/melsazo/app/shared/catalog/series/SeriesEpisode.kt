/*
 * Holds one episode's metadata; id, season and title are required, while episode number and the
 * other details may be null.
 */
package com.melsazo.app.shared.catalog.series

data class SeriesEpisode(
    val id: SeriesEpisodeId,
    val seasonNumber: Int,
    val episodeNumber: Int?,
    val title: String,
    val plot: String? = null,
    val durationSeconds: Long? = null,
    val rating: Double? = null,
    val releaseDate: String? = null,
    val containerExtension: String? = null,
    val thumbnailUrl: String? = null,
) {
    /**
     * Prints only the season and episode numbers, leaving out the id and title.
     */
    override fun toString(): String =
        "SeriesEpisode(id=[redacted], season=$seasonNumber, episode=$episodeNumber)"
}
