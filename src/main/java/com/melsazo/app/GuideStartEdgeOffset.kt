/*
 * Gives, in pixels, how far an item's first pixel lies left of the inset start edge of the
 * scrolled timeline.
 */
package com.melsazo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density

import kotlin.math.roundToInt

internal class GuideStartEdgeOffset(
    private val timelineEdgeInset: Float,
    private val x: Float,
    private val density: Density,
    private val horizontalOffset: Animatable<Float, AnimationVector1D>,
    private val timelineEdgeInsetPx: Float,
) : () -> Int {
    override fun invoke(): Int {
        // Inset 8 and x 40 at density 2 give (8+40+1)*2 = 98.
        val logicalStartPx = (timelineEdgeInset + x + 1f) * density.density
        // With scroll offset 120 and inset 16 px, 120+16-98 = 38, so a positive result means the
        // start is hidden past the left edge.
        return (
            horizontalOffset.value +
                timelineEdgeInsetPx -
                logicalStartPx
            ).roundToInt()
    }
}
