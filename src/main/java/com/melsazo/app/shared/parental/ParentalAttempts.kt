package com.melsazo.app.shared.parental

/** Failed-attempt counter with a growing lockout delay. */
data class ParentalAttempts(
    val failures: Int = 0,
    val untilMillis: Long = 0L,
) {
    /** Milliseconds left before another attempt is allowed, clamped to [0, MAX_WAIT_MILLIS]. */
    fun retryAfter(nowMillis: Long): Long = (untilMillis - nowMillis).coerceIn(0L, MAX_WAIT_MILLIS)

    fun failed(nowMillis: Long): ParentalAttempts {
        // Capping at 11 bounds the shift below.
        val count = (failures + 1).coerceAtMost(MAX_FAILURES)
        // The first four failures carry no lockout.
        if (count < FIRST_DELAY_AT) return ParentalAttempts(count, 0L)
        // Failure 5 waits 5 s, 6 waits 10 s, and so on to 10 at 160 s. Failure 11 would be 320 s,
        // capped at 300 s.
        val delay = (5_000L shl (count - FIRST_DELAY_AT)).coerceAtMost(MAX_WAIT_MILLIS)
        return ParentalAttempts(count, nowMillis + delay)
    }

    companion object {
        const val FIRST_DELAY_AT = 5
        const val MAX_FAILURES = 11
        const val MAX_WAIT_MILLIS = 5 * 60_000L
    }
}
