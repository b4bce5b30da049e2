/*
 * Starts movie playback by asking the VOD playback presenter for a screen state, using the saved
 * connection, the movie details, the start choice and the progress stored in the loaded details
 * screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen

internal suspend fun openVodPlayback(
    vodPlaybackPresenter: VodPlaybackPresenter,
    connection: SavedPortalConnection,
    details: VodMovieDetails,
    start: VodPlaybackStart,
    loaded: VodMovieDetailsScreen.Loaded,
    vodPlaybackScreen: MutableState<VodPlaybackScreen>,
) {
    // The returned state is stored first, and the callback lets the presenter replace it whenever
    // it calls back.
    vodPlaybackScreen.value = vodPlaybackPresenter.open(
        connection,
        details,
        start,
        loaded.playbackProgress,
    ) { vodPlaybackScreen.value = it }
}
