/*
 * Reads the current horizontal animation value as a whole pixel count, rounding to the nearest
 * integer, so 7.6 gives 8.
 */
package com.melsazo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlin.math.roundToInt

private class AnimatedOffsetRounded(
    private val horizontalOffset: Animatable<Float, AnimationVector1D>,
) : () -> Int {
    override fun invoke(): Int = horizontalOffset.value.roundToInt()
}
