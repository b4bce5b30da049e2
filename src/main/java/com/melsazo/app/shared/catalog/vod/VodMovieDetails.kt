/*
 * Holds one movie's catalog metadata as an immutable value, where only the id and title are
 * required and all other details default to null or an empty list.
 */
package com.melsazo.app.shared.catalog.vod

data class VodMovieDetails(
    val movieId: VodMovieId,
    val title: String,
    val originalTitle: String? = null,
    val plot: String? = null,
    val releaseDate: String? = null,
    val year: Int? = null,
    val durationSeconds: Long? = null,
    val genre: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val rating: Double? = null,
    val ageRating: String? = null,
    val country: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val trailerReference: String? = null,
    val containerExtension: String? = null,
    val backdropUrls: List<String> = emptyList()
) {
    /**
     * Returns fixed text, so logging an instance never prints the id or any field, while equality
     * still compares every field.
     */
    override fun toString(): String = "VodMovieDetails(movieId=[redacted], metadata=present)"
}
