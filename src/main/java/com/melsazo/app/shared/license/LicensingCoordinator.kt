package com.melsazo.app.shared.license

import kotlin.ranges.coerceAtLeast

/**
 * Rounds up and never shows zero: 0 ms gives 1 hour, 86,400,001 ms gives 2 days.
 */
internal fun computeTrialRemaining(remainingMillis: Long): TrialRemaining {
    val clamped = remainingMillis.coerceAtLeast(1L)
    if (clamped < 86_400_000L) {
        val unit = 3_600_000L
        return TrialRemaining((clamped - 1L) / unit + 1L, TrialRemainingUnit.Hours)
    }
    val unit = 86_400_000L
    return TrialRemaining((clamped - 1L) / unit + 1L, TrialRemainingUnit.Days)
}

internal fun trialRemainingText(remainingMillis: Long): String =
    computeTrialRemaining(remainingMillis).text
