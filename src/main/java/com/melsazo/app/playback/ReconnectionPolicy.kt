package com.melsazo.app.playback

class ReconnectionPolicy(
    delaysMs: List<Long> = listOf(1_000L, 3_000L, 7_000L),
    val maxAutomaticDelayMs: Long = 60_000L,
) {
    /**
     * Copied so that later changes to the caller's list cannot bypass the checks below.
     */
    val delaysMs: List<Long> = delaysMs.toList()

    init {
        require(maxAutomaticDelayMs >= 0L)
        // Every automatic delay must be positive and within the allowed maximum.
        require(this.delaysMs.all { it in 1L..maxAutomaticDelayMs })
    }
}
