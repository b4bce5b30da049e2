/*
 * Exposes subtitle and scaling capability flags, and applies a picture scale with a nullable
 * subtitle style.
 */
package com.melsazo.app.playback

interface PlaybackPresentation {
    val hasSubtitles: Boolean
    val canScale: Boolean
    fun apply(scale: PictureScale, style: SubtitleTextStyle?)
}
