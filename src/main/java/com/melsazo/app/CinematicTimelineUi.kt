/*
 * Holds played and buffered Float values with position text and optional duration and remaining
 * texts.
 */
package com.melsazo.app

internal data class CinematicTimelineUi(
    val played: Float,
    val buffered: Float,
    val position: String,
    val duration: String?,
    val remaining: String?,
)
