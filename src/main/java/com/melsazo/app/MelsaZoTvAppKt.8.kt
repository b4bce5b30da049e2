package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsRequest
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Opens the series details view for a series chosen from the collections list,
// closing any earlier details and starting a new load.
private fun openSeriesDetailsFromCollections(
    scope: CoroutineScope,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    playerController: AndroidPlayerController,
    overlayController: OverlayAutoHideController,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    playbackJobState: MutableState<Job?>,
    seriesPlaybackScreenState: MutableState<SeriesPlaybackScreen?>,
    seriesPresenter: SeriesPresenter,
    seriesDetailsScreenState: MutableState<SeriesDetailsScreen?>,
    seriesScreenState: MutableState<SeriesScreen?>,
    seriesDetailsGenerationState: MutableIntState,
    seriesDetailsJobState: MutableState<Job?>,
    seriesDetailsSnapshotState: MutableState<SeriesDetailsSnapshot?>,
    connectionIdState: MutableState<ConnectionId?>,
    detailsOriginState: MutableState<DetailsOrigin?>,
    connectionId: String,
    seriesId: String,
    seriesName: String,
    seriesPoster: String,
) {
    // Runs first, so the origin, connection id, loading screen and generation written below come
    // after anything it changes in these states.
    closeSeriesDetails(
        seriesDetailsPresenter = seriesDetailsPresenter,
        playerController = playerController,
        overlayController = overlayController,
        seriesPlaybackPresenter = seriesPlaybackPresenter,
        scope = scope,
        playbackJobState = playbackJobState,
        seriesPlaybackScreenState = seriesPlaybackScreenState,
        seriesPresenter = seriesPresenter,
        seriesDetailsScreenState = seriesDetailsScreenState,
        seriesScreenState = seriesScreenState,
        seriesDetailsGenerationState = seriesDetailsGenerationState,
        seriesDetailsJobState = seriesDetailsJobState,
        seriesDetailsSnapshotState = seriesDetailsSnapshotState,
        connectionIdState = connectionIdState,
    )
    setDetailsOrigin(detailsOriginState, DetailsOrigin.Collections)
    setConnectionId(connectionIdState, connectionId)

    val request = SeriesDetailsRequest(
        seriesId = seriesId,
        seriesName = seriesName,
        seriesPoster = seriesPoster,
    )
    // Loading is shown at once with the episode label taken from the request and no artwork,
    // before the presenter returns.
    setSeriesDetailsScreen(
        seriesDetailsScreenState,
        SeriesDetailsScreen.Loading(
            seriesId = seriesId,
            seriesName = seriesName,
            seriesPoster = seriesPoster,
            episodeLabel = request.episodeLabel,
            artwork = null,
        ),
    )
    // The generation is bumped before launching, so the coroutine holds its own number. If the
    // state holds 3, this load uses 4; another open before it finishes writes 5, and this result
    // is dropped.
    val generation = readSeriesDetailsGeneration(seriesDetailsGenerationState) + 1
    writeSeriesDetailsGeneration(seriesDetailsGenerationState, generation)
    val job = scope.launch {
        // A null result leaves the Loading screen in place.
        val screen = seriesDetailsPresenter.open(connectionId, request)
        // Drop the result if a newer load has started meanwhile.
        if (generation == readSeriesDetailsGeneration(seriesDetailsGenerationState) &&
            screen != null
        ) {
            setSeriesDetailsScreen(seriesDetailsScreenState, screen)
        }
    }
    // The job is kept in seriesDetailsJobState, which the next open passes to closeSeriesDetails.
    setSeriesDetailsJob(seriesDetailsJobState, job)
}
