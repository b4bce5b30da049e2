/*
 * A download ends either with a parse summary or with an EpgDownloadError.
 */
package com.melsazo.app.shared.epg

sealed interface EpgDownloadResult {
    data class Success(val summary: EpgParseSummary) : EpgDownloadResult
    data class Failure(val error: EpgDownloadError) : EpgDownloadResult
}
