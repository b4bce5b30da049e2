/*
 * Holds a playback position plus an optional duration and buffered amount, all as Long values.
 */
package com.melsazo.app

internal data class CinematicTimelineInput(
    val positionMs: Long,
    val durationMs: Long?,
    val bufferedMs: Long? = null,
)
