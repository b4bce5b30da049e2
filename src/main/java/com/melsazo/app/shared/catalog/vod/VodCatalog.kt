package com.melsazo.app.shared.catalog.vod

/**
 * A list rather than a set, so the order of these field names stays fixed.
 */
internal val moviePosterFields = listOf(
    "stream_icon",
    "cover",
    "cover_big",
    "movie_image",
)

/**
 * One load of the provider's movie catalog. [categoryIndexes] holds, for each primary category,
 * the positions of its movies in [movies]; [isTruncated] is set when a count cap stopped the read.
 */
data class VodCatalog(
    val categories: List<VodCategory>,
    val movies: List<VodMovie>,
    val categoryIndexes: Map<VodCategoryId, IntArray> = emptyMap(),
    val isTruncated: Boolean = false,
) {
    /**
     * The movies at [indexes] whose name contains the trimmed [query], ignoring case; a blank
     * query keeps them all.
     */
    fun moviesAt(indexes: IntArray, query: String): List<VodMovie> =
        IndexedVodMovieList(movies, indexes).matching(query)

    /** The movies of [categoryId] (every movie when null) that match [query] as in [moviesAt]. */
    fun moviesFor(categoryId: VodCategoryId?, query: String): List<VodMovie> = when (categoryId) {
        null -> movies.matching(query)
        else -> categoryIndexes[categoryId]?.let { moviesAt(it, query) }.orEmpty()
    }

    private fun List<VodMovie>.matching(query: String): List<VodMovie> {
        val trimmed = query.trim()
        return if (trimmed.isEmpty()) this else filter { it.name.contains(trimmed, ignoreCase = true) }
    }
}
