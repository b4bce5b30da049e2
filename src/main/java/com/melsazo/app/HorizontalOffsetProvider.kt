/*
 * Turns an animated horizontal offset into a layout offset, negated and rounded to whole pixels,
 * with no vertical shift.
 */
package com.melsazo.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class HorizontalOffsetProvider(
    private val horizontalOffset: Animatable<Float, AnimationVector1D>,
) : (Density) -> IntOffset {
    /**
     * The density argument is unused; for example, an animated value of 12.6 gives IntOffset(-13,
     * 0).
     */
    override fun invoke(density: Density): IntOffset = IntOffset(-horizontalOffset.value.roundToInt(), 0)
}
