/*
 * Millisecond timeouts for catalog and details requests; LiveCatalogLoader applies only the
 * connect and catalog values.
 */
package com.melsazo.app.shared.catalog

data class CatalogRequestTimeouts(
    val connectTimeoutMillis: Long = 15_000L,
    val catalogRequestTimeoutMillis: Long = 180_000L,
    val catalogTotalTimeoutMillis: Long = 300_000L,
    val catalogSocketTimeoutMillis: Long = 60_000L,
    val detailsRequestTimeoutMillis: Long = 60_000L,
    val detailsSocketTimeoutMillis: Long = 30_000L,
)
