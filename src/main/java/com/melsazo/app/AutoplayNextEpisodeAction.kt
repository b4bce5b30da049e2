/*
 * Starts playback of an episode after a series episode finishes, but only when the episode that
 * `autoplayEpisode` picks from the series presenter and the current connection and details-screen
 * state is the one named by the call. Playback also requires the player's natural-end attempt to
 * match the attempt in the current position snapshot.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter

/**
 * Implements `(SeriesEpisodeId) -> Unit`, so an instance can be handed to any caller that expects
 * a plain episode-id callback, with its dependencies fixed at construction.
 */
private class AutoplayNextEpisodeAction(
    private val playerController: AndroidPlayerController,
    private val episodeAction: (SeriesEpisode, Boolean) -> () -> Unit,
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val seriesDetailsConnectionIdState: MutableState<ConnectionId?>,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen?>,
) : (SeriesEpisodeId) -> Unit {
    override fun invoke(episodeId: SeriesEpisodeId) {
        // The candidate is recomputed from the state holders on every call, so it reflects their
        // current values rather than those at construction.
        val episode = autoplayEpisode(
            seriesPlaybackPresenter = seriesPlaybackPresenter,
            seriesDetailsConnectionIdState = seriesDetailsConnectionIdState,
            seriesDetailsScreenState = seriesDetailsScreenState,
        )
        // Autoplay only when the natural end belongs to the current playback attempt.
        if (episode != null && episode.id == episodeId && playerController.naturalEnd.value == playerController.currentPositionSnapshot()?.attempt) {
            // `episodeAction` builds a click-style action, which is invoked immediately here with
            // `false` as its Boolean argument.
            episodeAction(episode, false)()
        }
    }
}
