/*
 * Contract for resolving a series episode's playback on a connection, with canResolve telling
 * whether this resolver handles a given episode.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.domain.connection.ConnectionId

interface SeriesPlaybackResolver {
    fun canResolve(episode: SeriesEpisode): Boolean
    suspend fun resolve(connectionId: ConnectionId, episode: SeriesEpisode): PlaybackResolutionResult
}
