/*
 * Opens one VOD movie for playback and publishes the resulting VodPlaybackScreen into shared
 * state. The onUpdated callback lets the presenter write later screens into that same state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovieDetails
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen
import kotlinx.coroutines.CoroutineScope

/**
 * The connection, the details and the start choice are fixed at construction, so one instance
 * always opens the same movie in the same way.
 */
internal class OpenVodPlaybackAction(
    private val vodPlaybackPresenter: VodPlaybackPresenter,
    private val connection: XtreamConnection,
    private val details: VodMovieDetails,
    private val start: VodPlaybackStart,
    private val loaded: VodMovieDetailsScreen.Loaded,
    private val vodPlaybackScreen: MutableState<VodPlaybackScreen>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Playback progress is read from the loaded details screen each time this runs.
        vodPlaybackScreen.value = vodPlaybackPresenter.open(
            connection = connection,
            details = details,
            start = start,
            playbackProgress = loaded.playbackProgress,
            onUpdated = { vodPlaybackScreen.value = it },
        )
    }
}
