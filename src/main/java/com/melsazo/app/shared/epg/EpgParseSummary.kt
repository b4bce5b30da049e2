/*
 * Running totals from a guide parse; every field defaults to zero or false, so an empty parse
 * needs no arguments. toString shows accepted/skipped pairs, so channels=5/2 means five channels
 * accepted and two skipped.
 */
package com.melsazo.app.shared.epg

data class EpgParseSummary(
    val acceptedChannels: Int = 0,
    val skippedChannels: Int = 0,
    val acceptedProgrammes: Int = 0,
    val skippedProgrammes: Int = 0,
    val recoverableErrors: Int = 0,
    val limitReached: Boolean = false,
) {
    override fun toString(): String =
        "EpgParseSummary(channels=$acceptedChannels/$skippedChannels, programmes=$acceptedProgrammes/$skippedProgrammes, recoverableErrors=$recoverableErrors, limitReached=$limitReached)"
}
