/*
 * Converts the current horizontal animation value into a pixel offset that shifts content left as
 * the value grows.
 */
package com.melsazo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

private class AnimatedIntOffset(
    private val horizontalOffset: Animatable<Float, AnimationVector1D>,
) : (Density) -> IntOffset {
    /**
     * Density is ignored; the value is negated and rounded, so 12.6 gives IntOffset(-13, 0).
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(-horizontalOffset.value.roundToInt(), 0)
}
