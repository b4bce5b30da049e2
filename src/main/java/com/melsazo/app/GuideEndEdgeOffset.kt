/*
 * Gives, in pixels, how far an item's last pixel lies past the right edge of the scrolled timeline
 * viewport, after allowing for the edge inset.
 */
package com.melsazo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density

import kotlin.math.roundToInt

internal class GuideEndEdgeOffset(
    private val timelineEdgeInset: Float,
    private val x: Float,
    private val width: Float,
    private val density: Density,
    private val horizontalOffset: Animatable<Float, AnimationVector1D>,
    private val timelineViewportWidthPx: Float,
    private val timelineEdgeInsetPx: Float,
) : () -> Int {
    override fun invoke(): Int {
        // Converts logical units to pixels, for example inset 8, x 100 and width 50 at density 2
        // give (8+100+50-1)*2 = 314.
        val logicalEndPx =
            (timelineEdgeInset + x + width - 1f) *
                density.density
        // With scroll offset 100, viewport 200 and inset 16 px, 314-100-200+16 = 30, so a positive
        // result means the end extends beyond the visible area.
        return (
            logicalEndPx -
                horizontalOffset.value -
                timelineViewportWidthPx +
                timelineEdgeInsetPx
            ).roundToInt()
    }
}
