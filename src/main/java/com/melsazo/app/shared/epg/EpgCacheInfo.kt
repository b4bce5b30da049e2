/*
 * Records a stored guide download: when it was fetched, when it expires, its generation number and
 * its parse summary.
 */
package com.melsazo.app.shared.epg

data class EpgCacheInfo(
    val downloadedAtMillis: Long,
    val expiresAtMillis: Long,
    val generation: Long,
    val summary: EpgParseSummary,
) {
    override fun toString(): String =
        "EpgCacheInfo(downloadedAt=$downloadedAtMillis, expiresAt=$expiresAtMillis, generation=$generation, summary=$summary)"
}
