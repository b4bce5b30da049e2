package com.melsazo.app.shared.preferences.player

/**
 * Allowed VOD skip-button intervals (seconds).
 */
object SkipIntervals {
    val backwardSeconds = listOf(5, 10, 15, 30)
    val forwardSeconds = listOf(10, 15, 30, 60)

    /**
     * 10 is in both lists, so the default is valid for either direction.
     */
    const val DEFAULT_SKIP_SECONDS = 10
}
