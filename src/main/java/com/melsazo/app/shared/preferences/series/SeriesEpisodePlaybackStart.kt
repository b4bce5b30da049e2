/*
 * Tells playback to start from the beginning or resume at a millisecond position.
 */
package com.melsazo.app.shared.preferences.series

sealed interface SeriesEpisodePlaybackStart {
    data object Beginning : SeriesEpisodePlaybackStart
    data class Resume(val positionMs: Long) : SeriesEpisodePlaybackStart
}
