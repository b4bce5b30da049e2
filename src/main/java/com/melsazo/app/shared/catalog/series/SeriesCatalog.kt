package com.melsazo.app.shared.catalog.series

internal val seriesPosterFields: List<String> = listOf(
    "cover",
    "cover_big",
    "stream_icon",
)

/**
 * Only JSON's four whitespace characters count; an end-of-stream -1 returns false.
 */
internal fun Int.isJsonWhitespace(): Boolean =
    this == ' '.code ||
        this == '\n'.code ||
        this == '\r'.code ||
        this == '\t'.code

/**
 * One load of the provider's series catalog. [categoryIndexes] holds, for each primary category,
 * the positions of its series in [series]; [isTruncated] is set when a count cap stopped the read.
 */
data class SeriesCatalog(
    val categories: List<SeriesCategory>,
    val series: List<SeriesItem>,
    val categoryIndexes: Map<SeriesCategoryId, IntArray> = emptyMap(),
    val isTruncated: Boolean = false,
) {
    /**
     * The series at [indexes] whose name contains the trimmed [query], ignoring case; a blank
     * query keeps them all.
     */
    fun seriesAt(indexes: IntArray, query: String): List<SeriesItem> =
        IndexedSeriesList(series, indexes).matching(query)

    /** The series of [categoryId] (every series when null) that match [query] as in [seriesAt]. */
    fun seriesFor(categoryId: SeriesCategoryId?, query: String): List<SeriesItem> = when (categoryId) {
        null -> series.matching(query)
        else -> categoryIndexes[categoryId]?.let { seriesAt(it, query) }.orEmpty()
    }

    private fun List<SeriesItem>.matching(query: String): List<SeriesItem> {
        val trimmed = query.trim()
        return if (trimmed.isEmpty()) this else filter { it.name.contains(trimmed, ignoreCase = true) }
    }
}
