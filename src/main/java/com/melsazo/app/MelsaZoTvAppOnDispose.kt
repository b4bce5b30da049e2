/*
 * Tears down the TV app's presenters, background jobs and player when the owning Compose
 * DisposableEffect leaves composition. The constructor receives every collaborator. In dispose,
 * each one gets a cancel, close, clearCache or release call. The two MutableState holders only
 * supply whichever home and live-playback jobs they contain at that moment.
 */
package com.melsazo.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import kotlinx.coroutines.Job

internal class MelsaZoTvAppOnDispose(
    private val catalogPresenter: LiveCatalogPresenter,
    private val epgCoordinator: LiveEpgCoordinator,
    private val guidePresenter: LiveGuidePresenter,
    private val moviesPresenter: MoviesPresenter,
    private val movieDetailsPresenter: VodMovieDetailsPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val overlayAutoHide: OverlayAutoHideController,
    private val playerController: AndroidPlayerController,
    private val playbackPresenter: PlaybackPresenter,
    private val vodPlaybackPresenter: VodPlaybackPresenter,
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val seriesPresenter: SeriesPresenter,
    private val homeJobDelegate: MutableState<Job?>,
    private val livePlaybackJobDelegate: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * The calls run synchronously in this fixed order with no error handling between them, so an
     * exception thrown by one call skips every call after it.
     */
    override fun dispose() {
        catalogPresenter.cancel()
        epgCoordinator.cancel()
        guidePresenter.cancel()
        moviesPresenter.cancel()
        movieDetailsPresenter.close()
        movieDetailsPresenter.clearCache()
        seriesDetailsPresenter.clearCache()
        // The job holders are read here rather than captured earlier, so the job most recently
        // stored is the one cancelled; an empty holder is skipped.
        homeJobDelegate.value?.cancel()
        livePlaybackJobDelegate.value?.cancel()
        overlayAutoHide.cancel()
        playerController.release()
        playbackPresenter.close()
        vodPlaybackPresenter.close()
        seriesPlaybackPresenter.close()
        seriesPresenter.cancel()
        seriesDetailsPresenter.close()
    }
}
