/*
 * Pairs the integers count, text and bitmap with a playback position in milliseconds.
 */
package com.melsazo.app.playback

data class SubtitleCueEvent(
    val count: Int,
    val text: Int,
    val bitmap: Int,
    val positionMs: Long
)
