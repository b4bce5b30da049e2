/*
 * Holds one series' descriptive metadata and its seasons, with a string form that reveals only the
 * season count.
 */
package com.melsazo.app.shared.catalog.series

/**
 * The internal constructor means only code in this module can create instances.
 */
data class SeriesDetails internal constructor(
    val seriesId: SeriesId,
    val title: String,
    val originalTitle: String? = null,
    val plot: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val rating: Double? = null,
    val releaseDate: String? = null,
    val year: Int? = null,
    val country: String? = null,
    val ageRating: String? = null,
    val coverUrl: String? = null,
    val backdropUrl: String? = null,
    val trailerReference: String? = null,
    val seasons: List<SeriesSeason>,
    val isTruncated: Boolean = false,
    val backdropUrls: List<String> = emptyList(),
) {
    /**
     * Replaces the data-class default, so logging an instance prints no id or metadata values,
     * only the season count.
     */
    override fun toString(): String =
        "SeriesDetails(seriesId=[redacted], seasons=${seasons.size}, metadata=present)"
}
