/*
 * Subtitle look, white on black by default; edge becomes Outline only when an outline colour is
 * given.
 */
package com.melsazo.app.playback

data class SubtitleTextStyle(
    val relativeSize: Float = 1f,
    val foregroundArgb: Int = 0xFFFFFFFF.toInt(),
    val backgroundArgb: Int = 0xFF000000.toInt(),
    val outlineArgb: Int? = null,
    val edge: SubtitleEdge = if (outlineArgb == null) {
        SubtitleEdge.None
    } else {
        SubtitleEdge.Outline
    }
) {
    init {
        // Sizes outside 0.5 to 2.0 throw IllegalArgumentException.
        require(relativeSize in 0.5f..2.0f)
    }
}
