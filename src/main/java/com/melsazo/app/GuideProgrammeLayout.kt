/*
 * Fits the programmes that overlap a time window into ordered, non-overlapping slots, each at
 * least a minimum width, for drawing.
 */
package com.melsazo.app

import com.melsazo.app.shared.epg.LiveGuideProgramme

fun guideVisualProgrammes(
    programmes: List<LiveGuideProgramme>,
    windowStart: Long,
    windowEnd: Long,
    minimumSlotMillis: Long
): List<LiveGuideProgramme> {
    val visible = programmes
        .filter { it.startMillis < it.stopMillis && it.startMillis < windowEnd && it.stopMillis > windowStart }
        .sortedWith(compareBy(LiveGuideProgramme::startMillis).thenByDescending(LiveGuideProgramme::stopMillis).thenBy(LiveGuideProgramme::id))
    if (visible.isEmpty()) return emptyList()
    // The minimum is capped so that all slots fit: a 60-minute window holding 4 programmes allows
    // at most 15 minutes each.
    val minimumSlot = minimumSlotMillis.coerceIn(0L, (windowEnd - windowStart) / visible.size)
    val starts = LongArray(visible.size)
    var earliest = windowStart
    for (index in visible.indices) {
        // Each start is kept after the previous slot and early enough to leave minimumSlot for
        // this programme and each one after it.
        val reservedAfter = (visible.size - index).toLong() * minimumSlot
        val latest = windowEnd - reservedAfter
        val start = visible[index].startMillis.coerceIn(earliest, latest)
        starts[index] = start
        earliest = start + minimumSlot
    }
    return visible.mapIndexed { index, programme ->
        val minStop = starts[index] + minimumSlot
        // The stop is clamped to lie after its own minimum end and no later than the next start.
        val maxStop = if (index + 1 < visible.size) starts[index + 1] else windowEnd
        programme.copy(
            startMillis = starts[index],
            stopMillis = programme.stopMillis.coerceIn(minStop, maxStop)
        )
    }
}
