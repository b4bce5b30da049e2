package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.vod.VodMovieId

/**
 * Open handoff for a collection item.
 */
internal sealed interface ForgeCollectionOpenPlan {
    /** Play a live channel. */
    data class PlayLive(val channelId: LiveChannelId) : ForgeCollectionOpenPlan

    /** Open a movie's details. */
    data class MovieDetails(val movieId: VodMovieId) : ForgeCollectionOpenPlan

    /** Open a series' details. */
    data class SeriesDetails(val seriesId: SeriesId) : ForgeCollectionOpenPlan

    /** The item cannot be opened. */
    data object Unavailable : ForgeCollectionOpenPlan
}
