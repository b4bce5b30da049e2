/*
 * Pairs a category id with its name, and keeps both out of toString.
 */
package com.melsazo.app.shared.catalog.series

data class SeriesCategory(
    val id: SeriesCategoryId,
    val name: String,
) {
    override fun toString(): String = "SeriesCategory([redacted])"
}
