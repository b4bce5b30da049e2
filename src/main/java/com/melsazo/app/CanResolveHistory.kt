/*
 * Builds a deferred history check by wrapping a call to canResolveHomeHistory in a lambda. The
 * caller passes the same MutableState holders the screens use. Because of that, the lambda reads
 * their current values each time it runs, not when it is created. Only requiredUpdate is a plain
 * value, so it stays fixed at whatever was passed.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen
import com.melsazo.app.shared.updates.UpdateManifest
import kotlinx.coroutines.Job

/**
 * The expression body is a lambda, so calling this function returns a no-argument function rather
 * than the check's result. Each time that function runs, it forwards all twenty arguments
 * unchanged, by name, to canResolveHomeHistory and returns whatever that returns. If
 * requiredUpdate changes, this function must be called again to build a new lambda, because the
 * old one keeps the value it captured.
 */
private fun canResolveHistory(
    requiredUpdate: UpdateManifest?,
    homeVisible: MutableState<Boolean>,
    settingsVisible: MutableState<Boolean>,
    connectionOperationRunning: MutableState<Boolean>,
    categoryManagerRoute: MutableState<ForgeCategoryManagementRoute?>,
    collectionsRoute: MutableState<ForgeCollectionsRoute?>,
    liveScreen: MutableState<LiveCatalogScreen?>,
    liveJob: MutableState<Job?>,
    guideScreen: MutableState<LiveGuideUiState>,
    moviesScreen: MutableState<MoviesScreen?>,
    seriesScreen: MutableState<SeriesScreen?>,
    movieDetailsScreen: MutableState<VodMovieDetailsScreen?>,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    playerScreen: MutableState<PlaybackScreen?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    vodPlaybackScreen: MutableState<VodPlaybackScreen?>,
    seriesPlaybackScreen: MutableState<SeriesPlaybackScreen?>,
    livePlaybackJob: MutableState<Job?>,
    vodPlaybackJob: MutableState<Job?>,
    seriesPlaybackJob: MutableState<Job?>,
) = {
    canResolveHomeHistory(
        requiredUpdate = requiredUpdate,
        homeVisible = homeVisible,
        settingsVisible = settingsVisible,
        connectionOperationRunning = connectionOperationRunning,
        categoryManagerRoute = categoryManagerRoute,
        collectionsRoute = collectionsRoute,
        liveScreen = liveScreen,
        liveJob = liveJob,
        guideScreen = guideScreen,
        moviesScreen = moviesScreen,
        seriesScreen = seriesScreen,
        movieDetailsScreen = movieDetailsScreen,
        seriesDetailsScreen = seriesDetailsScreen,
        playerScreen = playerScreen,
        livePlaybackMode = livePlaybackMode,
        vodPlaybackScreen = vodPlaybackScreen,
        seriesPlaybackScreen = seriesPlaybackScreen,
        livePlaybackJob = livePlaybackJob,
        vodPlaybackJob = vodPlaybackJob,
        seriesPlaybackJob = seriesPlaybackJob,
    )
}
