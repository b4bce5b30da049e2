/*
 * Holds index and offset pairs for seasons and episodes, plus a nullable focused episode id.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

data class SeriesDetailsSnapshot(
    val seasonIndex: Int,
    val seasonOffset: Int,
    val episodeIndex: Int,
    val episodeOffset: Int,
    val focusedEpisodeId: SeriesEpisodeId?,
)
