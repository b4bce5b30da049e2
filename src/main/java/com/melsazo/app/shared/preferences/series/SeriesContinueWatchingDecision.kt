/*
 * Pairs the episode to resume with its last playback time, if known.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

data class SeriesContinueWatchingDecision(
    val episodeId: SeriesEpisodeId,
    val lastPlaybackAtMillis: Long?,
)
