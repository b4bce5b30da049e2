/*
 * Tears down a playback screen's resources when Compose disposes the effect, covering pending
 * coroutine jobs, overlay auto-hide, the Android player and the five presenters it holds.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import kotlinx.coroutines.Job

/**
 * Holds job states rather than the jobs themselves, so dispose cancels whichever job is current at
 * the moment of disposal.
 */
class PlaybackDisposeEffect(
    val overlayAutoHide: OverlayAutoHideController,
    val playerController: AndroidPlayerController,
    val playbackPresenter: PlaybackPresenter,
    val vodPlaybackPresenter: VodPlaybackPresenter,
    val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    val seriesPresenter: SeriesPresenter,
    val seriesDetailsPresenter: SeriesDetailsPresenter,
    val homeJob: MutableState<Job?>,
    val livePlaybackJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // Null jobs are skipped, and cancel only requests cancellation without waiting, so the
        // releases below can run while those jobs are still unwinding.
        homeJob.value?.cancel()
        livePlaybackJob.value?.cancel()
        overlayAutoHide.cancel()
        playerController.release()
        playbackPresenter.close()
        vodPlaybackPresenter.close()
        seriesPlaybackPresenter.close()
        seriesPresenter.cancel()
        seriesDetailsPresenter.close()
    }
}
