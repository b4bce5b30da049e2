/*
 * Closes series playback when a parental-control change means the current episode is no longer
 * allowed. On each change event it re-checks the series playback presenter. If the item fails, it
 * hands the player, overlay timer, scope, job holder and series screen states to
 * closeSeriesPlayback. The collect call keeps this function suspended while the change stream
 * runs, so it needs its own long-lived coroutine.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private suspend fun watchParentalChanges(
    parental: ParentalCatalogAccess,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesPlaybackScreen: MutableState<SeriesPlaybackScreen?>,
    playerController: AndroidPlayerController,
    overlayAutoHide: OverlayAutoHideController,
    scope: CoroutineScope,
    seriesPlaybackJob: MutableState<Job?>,
    seriesPresenter: SeriesPresenter,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    seriesScreen: MutableState<SeriesScreen>,
) {
    // The emitted value is ignored; each event only triggers a fresh check against the presenter.
    parental.changes.collect {
        // Close running series playback once parental settings no longer allow the current item.
        if (seriesPlaybackScreen.value != null &&
            (!seriesPlaybackPresenter.canPresentCurrent() ||
                seriesPlaybackPresenter.sourceForPlayer()?.authorizedForTv() == false)
        ) {
            // A null source makes the safe call yield null, which is not false. So only a failed
            // canPresentCurrent or an explicit authorization refusal closes playback, and nothing
            // happens while no series playback screen is open.
            closeSeriesPlayback(
                playerController = playerController,
                overlayAutoHide = overlayAutoHide,
                seriesPlaybackPresenter = seriesPlaybackPresenter,
                scope = scope,
                seriesPlaybackJob = seriesPlaybackJob,
                seriesPlaybackScreen = seriesPlaybackScreen,
                seriesPresenter = seriesPresenter,
                seriesDetailsPresenter = seriesDetailsPresenter,
                seriesDetailsScreen = seriesDetailsScreen,
                seriesScreen = seriesScreen,
            )
        }
    }
}
