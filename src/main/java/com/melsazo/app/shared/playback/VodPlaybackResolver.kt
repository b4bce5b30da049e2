package com.melsazo.app.shared.playback

import com.melsazo.app.shared.catalog.vod.VodMovieDetails

interface VodPlaybackResolver {
    fun canResolve(details: VodMovieDetails): Boolean
    suspend fun resolve(connectionId: String, details: VodMovieDetails): PlaybackResolutionResult
}
