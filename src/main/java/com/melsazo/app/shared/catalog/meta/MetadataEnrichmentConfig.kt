/*
 * Holds tuning values for metadata enrichment and derives a bounded retry delay from a count of
 * consecutive failures.
 */
package com.melsazo.app.shared.catalog.meta

/** Defaults: short debounce, capped exponential backoff. */
data class MetadataEnrichmentConfig(
    val debounceMillis: Long = 400,
    val queueCapacity: Int = 12,
    val requestTimeoutMillis: Long = 15_000,
    val backoffBaseMillis: Long = 2_000,
    val backoffMaxMillis: Long = 300_000,
    val failureRetryMillis: Long = 600_000,
    val unavailableRetryMillis: Long = 21_600_000,
    val isSufficient: (CachedMediaMetadata) -> Boolean = ::defaultMetadataSufficiency,
) {
    /** Exponential backoff after [consecutiveFailures], always bounded. */
    fun backoffFor(consecutiveFailures: Int): Long {
        if (consecutiveFailures <= 0) return 0
        // Capping the exponent at 20 keeps the shift small; with the defaults, 3 failures gives
        // 2000 shl 2 = 8000 ms.
        val exponent = (consecutiveFailures - 1).coerceAtMost(20)
        // This clamps the result between base and max, so with the defaults 10 failures (2000 shl
        // 9 = 1,024,000) gives 300,000 ms; coerceIn throws if base exceeds max.
        return (backoffBaseMillis shl exponent).coerceIn(backoffBaseMillis, backoffMaxMillis)
    }
}
