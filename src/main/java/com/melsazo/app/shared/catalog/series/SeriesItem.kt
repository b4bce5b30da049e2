/*
 * Holds one catalog series with its name, category ids and optional cover, rating, year and
 * providerAddedAt values.
 */
package com.melsazo.app.shared.catalog.series

data class SeriesItem(
    val id: SeriesId,
    val name: String,
    val categoryId: SeriesCategoryId,
    val coverUrl: String?,
    val rating: String?,
    val year: Int?,
    val providerAddedAt: Long? = null,
    val additionalCategoryIds: Set<String> = emptySet(),
) {
    /**
     * The fixed text means no field value, such as name or coverUrl, appears in string output.
     */
    override fun toString(): String = "SeriesItem([redacted])"
}
