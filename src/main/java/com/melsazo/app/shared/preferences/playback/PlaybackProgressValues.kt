/*
 * Sanitized progress from PlaybackProgressPolicy.evaluate; durationMs null means unknown.
 */
package com.melsazo.app.shared.preferences.playback

data class PlaybackProgressValues(
    val positionMs: Long,
    val durationMs: Long?,
    val updatedAtMillis: Long,
    val completed: Boolean,
)
