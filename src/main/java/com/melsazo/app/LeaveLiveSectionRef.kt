/*
 * Packages everything needed to leave the live TV section into a single no-argument callback. The
 * constructor captures the state holders, presenters, controllers, jobs and coroutine scope, and
 * invoke forwards each one unchanged to leaveLiveSection. Callers can therefore hand the object to
 * anything that expects a () -> Unit. Because the holders are MutableState objects rather than
 * their values, leaveLiveSection sees whatever they contain at the moment the callback runs, not
 * what they held at construction.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

import kotlin.Pair

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Implements () -> Unit so an instance can stand in for a plain lambda. One instance can be
 * invoked repeatedly, and each call forwards the same captured holders.
 */
internal class LeaveLiveSectionRef(
    private val liveFromCollections: MutableState<Boolean>,
    private val guidePresenter: LiveGuidePresenter,
    private val epgCoordinator: LiveEpgCoordinator,
    private val catalogPresenter: LiveCatalogPresenter,
    private val categoryManagerReturn: MutableState<
        Pair<
            CategoryCatalog,
            String?,
        >?,
    >,
    private val zap: LiveZapSession,
    private val overlayAutoHide: OverlayAutoHideController,
    private val playerController: AndroidPlayerController,
    private val playbackPresenter: PlaybackPresenter,
    private val zapSubmissionParent: CompletableJob,
    private val zapOpen: MutableState<Boolean>,
    private val zapNotice: MutableState<Int?>,
    private val livePlaybackJob: MutableState<Job?>,
    private val playerScreen: MutableState<PlaybackScreen?>,
    private val livePlaybackMode: MutableState<LiveTvPlaybackMode?>,
    private val liveJob: MutableState<Job?>,
    private val epgSearchActionJob: MutableState<Job?>,
    private val epgSearchOpen: MutableState<Boolean>,
    private val guideOpenJob: MutableState<Job?>,
    private val guideScreen: MutableState<LiveGuideUiState?>,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val liveCatalogSnapshot: MutableState<LiveTvCatalogSnapshot?>,
    private val liveReturnFocusChannelId: MutableState<LiveChannelId?>,
    private val homeVisible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val homeGeneration: MutableIntState,
    private val homeJob: MutableState<Job?>,
    private val homePresenter: HomePresenter,
    private val rawHomeState: MutableState<HomeState?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed by position, so their order must match the parameters of
        // leaveLiveSection exactly. Several share a type: livePlaybackJob, liveJob,
        // epgSearchActionJob, guideOpenJob and homeJob are all MutableState<Job?>, and
        // liveFromCollections, zapOpen, epgSearchOpen and homeVisible are all
        // MutableState<Boolean>. Swapping two of these would still compile but would hand over the
        // wrong holder.
        leaveLiveSection(
            liveFromCollections,
            guidePresenter,
            epgCoordinator,
            catalogPresenter,
            categoryManagerReturn,
            zap,
            overlayAutoHide,
            playerController,
            playbackPresenter,
            zapSubmissionParent,
            zapOpen,
            zapNotice,
            livePlaybackJob,
            playerScreen,
            livePlaybackMode,
            liveJob,
            epgSearchActionJob,
            epgSearchOpen,
            guideOpenJob,
            guideScreen,
            liveScreen,
            liveCatalogSnapshot,
            liveReturnFocusChannelId,
            homeVisible,
            scope,
            homeGeneration,
            homeJob,
            homePresenter,
            rawHomeState,
        )
    }
}
