/*
 * Groups the byte and count caps used while loading the catalog, with defaults a caller can
 * override.
 */
package com.melsazo.app.shared.catalog.vod

data class VodCatalogLimits(
    val maxCategoryBytes: Long = 2L * 1024 * 1024,
    val maxMovieBytes: Long = 96L * 1024 * 1024,
    val maxCategories: Int = 10_000,
    val maxMovies: Int = 250_000,
    val maxObjectBytes: Int = 64 * 1024,
    val readBufferBytes: Int = 16 * 1024,
)
