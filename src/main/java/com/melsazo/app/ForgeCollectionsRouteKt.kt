/*
 * Two pure helpers turn collection state into values without side effects. One maps a saved item
 * and its availability to the plan for opening it. The other returns cached live channel rows only
 * when the cache belongs to the requested connection, and null otherwise or when there is no
 * cache.
 */
@file:JvmName("ForgeCollectionsRouteKt")

package com.melsazo.app

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.catalog.series.SeriesId
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemAvailability
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.presentation.live.LiveChannelRow

/**
 * How a saved item opens, decided as a value.
 */
internal fun forgeCollectionOpenPlan(
    ref: CollectionItemRef,
    availability: CollectionItemAvailability,
): ForgeCollectionOpenPlan {
    // A temporarily unavailable item is not opened.
    if (availability == CollectionItemAvailability.TemporarilyUnavailable) {
        return ForgeCollectionOpenPlan.Unavailable
    }
    // Every item type is matched, and each wraps the same providerId in its own id class; for
    // example, a Series ref becomes SeriesDetails(SeriesId(providerId)).
    return when (ref.type) {
        CollectionItemType.Movie -> ForgeCollectionOpenPlan.MovieDetails(VodMovieId(ref.providerId))
        CollectionItemType.Series -> ForgeCollectionOpenPlan.SeriesDetails(SeriesId(ref.providerId))
        // Live items go straight to playback rather than a details screen.
        CollectionItemType.Live -> ForgeCollectionOpenPlan.PlayLive(LiveChannelId(ref.providerId))
    }
}

/**
 * The cached live list when it belongs to [connectionId]; null otherwise.
 */
internal fun forgeCollectionsLiveCacheFor(
    cache: ForgeCollectionsLiveCache?,
    connectionId: ConnectionId,
): List<LiveChannelRow>? =
    cache?.channels?.takeIf { cache.connectionId == connectionId }
