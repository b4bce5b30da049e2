/*
 * Tallies of match outcomes, one count each for exact, fallback, unmatched and ambiguous, printed
 * under shorter labels.
 */
package com.melsazo.app.shared.epg

data class EpgMatchSummary(
    val exactMatches: Int,
    val fallbackMatches: Int,
    val unmatched: Int,
    val ambiguous: Int,
) {
    override fun toString(): String =
        "EpgMatchSummary(exact=$exactMatches, fallback=$fallbackMatches, unmatched=$unmatched, ambiguous=$ambiguous)"
}
