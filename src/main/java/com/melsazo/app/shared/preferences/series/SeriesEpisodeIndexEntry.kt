/*
 * One episode's place in SeriesEpisodeIndex, with playbackOrder as its zero-based position across
 * seasons.
 */
package com.melsazo.app.shared.preferences.series

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

data class SeriesEpisodeIndexEntry(
    val episodeId: SeriesEpisodeId,
    val seasonNumber: Int,
    val episodeNumber: Int?,
    val playbackOrder: Int,
)
