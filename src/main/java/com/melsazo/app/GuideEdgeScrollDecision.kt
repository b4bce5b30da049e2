/*
 * Pairs a target scroll offset with the window shift to apply.
 */
package com.melsazo.app

internal data class GuideEdgeScrollDecision(
    val targetOffset: Float,
    val windowShift: GuideWindowShift,
)
