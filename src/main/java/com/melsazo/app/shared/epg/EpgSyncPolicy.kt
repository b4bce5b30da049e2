/*
 * Holds programme guide sync defaults: 12 hours freshness, 250-item insert batches, 3 hours
 * coverage ahead, 1 hour coverage retry, 15 minutes backoff.
 */
package com.melsazo.app.shared.epg

data class EpgSyncPolicy(
    val freshForMillis: Long = 12L * 60L * 60L * 1_000L,
    val insertBatchSize: Int = 250,
    val minCoverageAheadMillis: Long = 3L * 60L * 60L * 1_000L,
    val coverageRetryMillis: Long = 60L * 60L * 1_000L,
    val failureBackoffMillis: Long = 15L * 60L * 1_000L
)
