/*
 * Maps programme times onto horizontal pixel positions within a guide window and computes the
 * scroll offset that brings an item into view. Times become pixels as milliseconds past the window
 * start times pixelsPerMillis, and revealOffset works only in those pixel units.
 */
package com.melsazo.app.shared.epg

object LiveGuideGeometry {
    fun position(startMillis: Long, windowStartMillis: Long, pixelsPerMillis: Float): Float =
        (startMillis - windowStartMillis).coerceAtLeast(0L) * pixelsPerMillis

    fun width(
        startMillis: Long,
        stopMillis: Long,
        windowStartMillis: Long,
        windowEndMillis: Long,
        pixelsPerMillis: Float,
    ): Float {
        // Clips the item to the window, so width 100 results from start 100, stop 500, window
        // 200..400 and 0.5 pixels per millisecond.
        val visibleStart = maxOf(startMillis, windowStartMillis)
        val visibleStop = minOf(stopMillis, windowEndMillis)
        return (visibleStop - visibleStart).coerceAtLeast(0L) * pixelsPerMillis
    }

    /**
     * Gives null when now falls outside the inclusive start..end range.
     */
    fun nowPosition(
        nowMillis: Long,
        start: Long,
        end: Long,
        pixelsPerMillis: Float,
    ): Float? = nowMillis
        .takeIf { it in start..end }
        ?.let { position(it, start, pixelsPerMillis) }

    fun revealOffset(
        offset: Float,
        viewport: Float,
        left: Float,
        width: Float,
        maxOffset: Float,
        leadingInset: Float = 0f,
        trailingInset: Float = 0f,
    ): Float {
        val right = left + width
        val visibleRight = offset + viewport - trailingInset
        val visibleWidth = (viewport - leadingInset - trailingInset).coerceAtLeast(0f)
        val target = when {
            // An item wider than the visible area, or starting left of it, aligns its left edge
            // after the leading inset.
            width >= visibleWidth || left < offset + leadingInset -> left - leadingInset
            // With offset 0, viewport 100, left 150 and width 30, the right edge 180 gives target
            // 80.
            right > visibleRight -> right - viewport + trailingInset
            else -> offset
        }
        // Keeps the scroll inside 0..maxOffset even when alignment asks for more.
        return target.coerceIn(0f, maxOffset)
    }
}
