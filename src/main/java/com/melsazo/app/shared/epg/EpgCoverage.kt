package com.melsazo.app.shared.epg

/**
 * toString shows only the generation and leaves the start and stop bounds out.
 */
data class EpgCoverage(
    val generation: Long,
    val minimumStartMillis: Long,
    val maximumStopMillis: Long
) {
    override fun toString(): String = "EpgCoverage(generation=$generation)"
}
