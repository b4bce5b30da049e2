/*
 * Rate-limits artwork log events: each content/event pair passes at most three times per 30-second
 * window, and later calls are counted as suppressed and reported on the next allowed call.
 */
package com.melsazo.app

class ArtworkLogLimiter {
    private val counts = IntArray(ArtworkContent.entries.size * ArtworkEvent.entries.size)
    private val suppressed = IntArray(counts.size)
    /**
     * Starts 30 seconds back, so a first call at time 0 opens a window.
     */
    private var windowStart = -30_000L

    fun allow(content: ArtworkContent, event: ArtworkEvent, now: Long) =
        acquire(content, event, now) >= 0

    @Synchronized
    fun acquire(content: ArtworkContent, event: ArtworkEvent, now: Long): Int {
        if (now - windowStart >= 30_000L) {
            // Only counts reset; suppressed totals carry over.
            counts.fill(0)
            windowStart = now
        }
        // Series with Success gives 1*5+2 = 7.
        val key = content.ordinal * ArtworkEvent.entries.size + event.ordinal
        if (counts[key] >= 3) {
            suppressed[key]++
            return -1
        }
        counts[key]++
        return suppressed[key].also { suppressed[key] = 0 }
    }
}
