/*
 * Requests the subtitle track named by trackId, or subtitles switched off.
 */
package com.melsazo.app.playback

data class SubtitleSelectionRequest(
    val trackId: String?,
    val off: Boolean
)
