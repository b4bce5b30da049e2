/*
 * Decides staleness: records expire seven days after their update, and future timestamps count as
 * stale at once.
 */
package com.melsazo.app.shared.catalog.meta

object MediaMetadataPolicy {
    const val TTL_MILLIS: Long = 1000L * 60L * 60L * 24L * 7L
    const val MAX_EPISODES_PER_SERIES = 400

    fun isStale(updatedAtMillis: Long, nowMillis: Long): Boolean =
        nowMillis - updatedAtMillis >= TTL_MILLIS || updatedAtMillis > nowMillis
}
