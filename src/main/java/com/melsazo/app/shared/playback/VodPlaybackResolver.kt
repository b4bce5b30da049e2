/*
 * Contract for movie playback: canResolve judges the details alone, while the suspending resolve
 * also receives the connection to play from.
 */
package com.melsazo.app.shared.playback

import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.domain.connection.ConnectionId

interface VodPlaybackResolver {
    fun canResolve(details: VodMovieDetails): Boolean
    suspend fun resolve(connectionId: ConnectionId, details: VodMovieDetails): PlaybackResolutionResult
}
