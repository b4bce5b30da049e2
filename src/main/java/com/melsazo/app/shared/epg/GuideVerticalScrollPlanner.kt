/*
 * Picks a vertical scroll intent, either after a structural change or to keep a focused row inside
 * the viewport; it only returns the intent and never scrolls itself.
 */
package com.melsazo.app.shared.epg

object GuideVerticalScrollPlanner {
    fun structural(
        reset: Boolean,
        restore: Pair<Int, Int>? = null,
    ): GuideVerticalScrollIntent {
        val restored = restore
        return when {
            // A restore pair wins over reset, with its first value used as the index and its
            // second as the offset.
            restored != null -> GuideVerticalScrollIntent.Restore(restored.first, restored.second)
            reset -> GuideVerticalScrollIntent.ResetToTop
            else -> GuideVerticalScrollIntent.None
        }
    }

    // Scrolls just enough to bring the destination row fully inside the viewport.
    fun forFocus(
        destinationRow: Int,
        visibleRows: List<GuideVisibleRow>,
        viewportStart: Int,
        viewportEnd: Int,
    ): GuideVerticalScrollIntent {
        val row = visibleRows.firstOrNull { it.index == destinationRow }
        if (row == null) {
            return if (visibleRows.isEmpty()) {
                GuideVerticalScrollIntent.None
            } else {
                // The row is not laid out, so it is requested by index; with no visible rows there
                // is nothing to measure against.
                GuideVerticalScrollIntent.RevealRow(destinationRow)
            }
        }

        val rowStart = row.offset
        val rowEnd = row.offset + row.size
        return when {
            // A negative delta scrolls up, so a row at 80 with the viewport starting at 100 gives
            // MoveBy(-20); a row taller than the viewport lands here and gets its top aligned.
            rowStart < viewportStart -> GuideVerticalScrollIntent.MoveBy(rowStart - viewportStart)
            rowEnd > viewportEnd -> GuideVerticalScrollIntent.MoveBy(rowEnd - viewportEnd)
            else -> GuideVerticalScrollIntent.None
        }
    }
}
