/*
 * Shared easing curve and durations in milliseconds for cinematic animations. When reduceMotion is
 * set, duration turns any of these durations into zero.
 */
package com.melsazo.app

import androidx.compose.animation.core.CubicBezierEasing

object ForgeCinematicMotion {
    val easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
    const val FadeMs = 260
    const val OverlayMs = 240
    const val ScrollMs = 220
    const val FocusMs = 150
    const val BackdropCrossfadeMs = 320
    const val BackdropDebounceMs = 320

    fun duration(ms: Int, reduceMotion: Boolean): Int = if (reduceMotion) 0 else ms
}
