/*
 * Bundles byte, count and buffer-size caps as one immutable value, with defaults of 2 MiB for
 * category bytes and 96 MiB for series bytes.
 */
package com.melsazo.app.shared.catalog.series

data class SeriesCatalogLimits(
    val maxCategoryBytes: Long = 2L * 1024L * 1024L,
    val maxSeriesBytes: Long = 96L * 1024L * 1024L,
    val maxCategories: Int = 10_000,
    val maxSeries: Int = 250_000,
    val maxObjectBytes: Int = 64 * 1024,
    val readBufferBytes: Int = 16 * 1024,
)
