/*
 * Converts a player position snapshot into recorded series episode progress. When the presenter
 * returns a progress value, it is applied to the series and series details screens. The snapshot
 * is fixed at construction, so each run records that same position.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.PlayerPositionSnapshot
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen

private class SeriesProgressRecordAction(
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val snapshot: PlayerPositionSnapshot,
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesDetailsScreenState: MutableState<SeriesDetailsScreen>,
    private val seriesScreenState: MutableState<SeriesScreen>,
) {
    suspend fun run() {
        // Attempt, position and duration are passed through unchanged from the snapshot. Whatever
        // the presenter returns is the only input to the screen update below.
        val progress = seriesPlaybackPresenter.recordProgress(
            attempt = snapshot.attempt,
            positionMs = snapshot.positionMs,
            durationMs = snapshot.durationMs,
        )
        // A null result means no progress came from this snapshot, so both screens keep their
        // current state. The check also smart-casts progress to non-null for the call below.
        if (progress != null) {
            applySeriesProgress(
                seriesPresenter = seriesPresenter,
                seriesDetailsPresenter = seriesDetailsPresenter,
                seriesDetailsScreenState = seriesDetailsScreenState,
                seriesScreenState = seriesScreenState,
                progress = progress,
            )
        }
    }
}
