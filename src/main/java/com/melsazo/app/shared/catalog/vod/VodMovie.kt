/*
 * A movie entry from the provider's catalog, with optional metadata.
 */
package com.melsazo.app.shared.catalog.vod

data class VodMovie(
    val id: VodMovieId,
    val name: String,
    val categoryId: VodCategoryId,
    val posterUrl: String?,
    val rating: String?,
    val year: Int?,
    val providerAddedAt: Long? = null,
    val additionalCategoryIds: Set<String> = emptySet(),
) {
    /**
     * Hides every field so logs never print movie data.
     */
    override fun toString(): String = "VodMovie([redacted])"
}
