/*
 * Fixed dp metrics for the cinematic programme guide. visibleRows works out how many rows fit in
 * the screen height left over after the fixed parts around the rows.
 */
package com.melsazo.app

import androidx.compose.ui.unit.dp

object GuideCinematicLayout {

    /**
     * Adds up to 728.
     */
    const val TimelineViewportDp = 608f + 72f + 48f

    const val MinProgrammeWidthDp = 40f

    const val EdgeRailDp = 52f

    const val ViewportsPerWindow = 3f
    const val CellTimeMinWidthDp = 150f
    const val RowHeightDp = 30f
    const val RowGapDp = 2f
    val padHorizontal = 14.dp
    val padTop = 10.dp
    val padBottom = 6.dp
    const val SpotlightHeightDp = 88f
    const val SpotlightGapDp = 6f
    const val RulerHeightDp = 24f
    const val FooterHeightDp = 30f
    val channelColumnWidth = 204.dp

    fun visibleRows(screenHeightDp: Float): Float {
        val usable = screenHeightDp -
            padTop.value - padBottom.value -
            SpotlightHeightDp - SpotlightGapDp -
            RulerHeightDp -
            FooterHeightDp
        // n rows need n·30 + (n−1)·2 dp, so n = (usable + 2)/32. At a 540 dp height, usable is
        // 376, which gives 11.8125. The result is not rounded down.
        return (usable + RowGapDp) / (RowHeightDp + RowGapDp)
    }
}
