/*
 * Pairs the playback progress of the episode being left, if any, with the screen to show next, if
 * any.
 */
package com.melsazo.app.shared.presentation.series

import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgress

data class SeriesNextEpisodeTransition(
    val outgoingProgress: SeriesEpisodePlaybackProgress?,
    val screen: SeriesPlaybackScreen?,
)
