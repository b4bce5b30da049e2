/*
 * Records one player position snapshot through the playback presenter and, when that returns a
 * progress value, applies it to the series and details state. The snapshot is fixed at
 * construction, so each call to run records that same position again.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

internal class RecordSeriesProgress(
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val snapshot: PlayerPositionSnapshot,
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    private val seriesScreen: MutableState<SeriesScreen?>,
) {
    suspend fun run() {
        // recordProgress can return null, and then the ?.let skips applySeriesProgress, leaving
        // both screen holders unchanged.
        seriesPlaybackPresenter.recordProgress(
            attempt = snapshot.attempt,
            positionMs = snapshot.positionMs,
            durationMs = snapshot.durationMs,
        )?.let { progress ->
            applySeriesProgress(
                seriesPresenter,
                seriesDetailsPresenter,
                seriesDetailsScreen,
                seriesScreen,
                progress,
            )
        }
    }
}
