/*
 * Outcome of a parse; both branches carry the summary, so counts reached before a failure are
 * still available.
 */
package com.melsazo.app.shared.epg

sealed interface EpgParseResult {
    data class Success(val summary: EpgParseSummary) : EpgParseResult
    data class Failure(val error: EpgParseError, val summary: EpgParseSummary) : EpgParseResult
}
