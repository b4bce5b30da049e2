/*
 * Computes half-hour tick times covering a visible millisecond window.
 */
package com.melsazo.app.shared.epg

internal object LiveGuideTimeAxis {
    private const val HALF_HOUR_MILLIS = 30L * 60L * 1_000L

    fun halfHourMarks(visibleStartMillis: Long, visibleEndMillis: Long): List<Long> {
        if (visibleEndMillis <= visibleStartMillis) return emptyList()

        // Round the start down to a half-hour boundary.
        val firstMark = visibleStartMillis / HALF_HOUR_MILLIS * HALF_HOUR_MILLIS
        // With start 2,700,000 the first mark is 1,800,000, before the window. Marks step by
        // 1,800,000 and include an end that falls exactly on a mark.
        return generateSequence(firstMark) { it + HALF_HOUR_MILLIS }
            .takeWhile { it <= visibleEndMillis }
            .toList()
    }
}
