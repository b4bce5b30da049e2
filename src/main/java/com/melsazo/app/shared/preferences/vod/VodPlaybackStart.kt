/*
 * Models where VOD playback begins: at a millisecond position, or from the beginning.
 */
package com.melsazo.app.shared.preferences.vod

sealed interface VodPlaybackStart {
    data class Resume(val positionMs: Long) : VodPlaybackStart

    data object Beginning : VodPlaybackStart
}
