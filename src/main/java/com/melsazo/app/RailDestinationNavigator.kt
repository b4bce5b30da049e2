/*
 * Bundles a fixed set of navigation dependencies into one object that can be called with a rail
 * destination. RailDestinationNavigator is built with presenters, a coroutine scope, the player
 * controller, a Context and many Compose state holders. Because it implements
 * (ForgeRailDestination) -> Unit, it can be passed wherever a plain callback is expected. Each
 * call to invoke hands every captured value, in declaration order, plus the chosen destination to
 * navigate, so callers supply only the destination. Between calls it keeps nothing except the
 * references given at construction.
 */
package com.melsazo.app

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.settings.ForgeSettingsSectionId
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.OverlayAutoHideController
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import com.melsazo.app.shared.presentation.vod.VodPlaybackPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds references to the state holders, not copies of their values. Each MutableState and
 * MutableIntState here is the same object that other code reading that holder sees. Whatever
 * navigate writes through them is visible there, and whatever it reads is the value at call time,
 * not at construction. Every property is a val, so if surrounding code replaces a holder with a
 * new instance, this navigator keeps the old one and has to be rebuilt to follow the change. The
 * navigator also keeps rootContext, scope, playerController and zapSubmissionParent reachable for
 * as long as it is reachable itself.
 */
private class RailDestinationNavigator(
    private val targets: List<ForgeRailItem>,
    private val railDestination: ForgeRailDestination,
    private val contentFocus: FocusRequester,
    private val connection: ConnectionRow,
    private val collectionsGateway: ForgeCollectionsGateway,
    private val restoreSettingsFocus: MutableState<Boolean>,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val playbackPresenter: PlaybackPresenter,
    private val scope: CoroutineScope,
    private val guideOpenJob: MutableState<Job?>,
    private val liveReturnFocusChannelId: MutableState<LiveChannelId?>,
    private val zap: LiveZapSession,
    private val overlayAutoHide: OverlayAutoHideController,
    private val playerController: AndroidPlayerController,
    private val zapSubmissionParent: CompletableJob,
    private val zapOpen: MutableState<Boolean>,
    private val zapNotice: MutableState<Int?>,
    private val livePlaybackJob: MutableState<Job?>,
    private val playerScreen: MutableState<PlaybackScreen>,
    private val livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    private val guideScrollSnapshot: MutableState<GuideScrollSnapshot?>,
    private val guideScreen: MutableState<LiveGuideUiState>,
    private val guidePresenter: LiveGuidePresenter,
    private val connectionsFromSettings: MutableState<Boolean>,
    private val settingsVisible: MutableState<Boolean>,
    private val epgCoordinator: LiveEpgCoordinator,
    private val catalogPresenter: LiveCatalogPresenter,
    private val categoryManagerReturn: MutableState<Pair<CategoryCatalog, String>?>,
    private val liveJob: MutableState<Job?>,
    private val epgSearchActionJob: MutableState<Job?>,
    private val epgSearchOpen: MutableState<Boolean>,
    private val liveCatalogSnapshot: MutableState<LiveTvCatalogSnapshot?>,
    private val movieDetailsPresenter: VodMovieDetailsPresenter,
    private val moviesPresenter: MoviesPresenter,
    private val vodPlaybackPresenter: VodPlaybackPresenter,
    private val vodPlaybackJob: MutableState<Job?>,
    private val vodPlaybackScreen: MutableState<VodPlaybackScreen>,
    private val movieDetailsScreen: MutableState<VodMovieDetailsScreen>,
    private val moviesScreen: MutableState<MoviesScreen>,
    private val movieDetailsGeneration: MutableIntState,
    private val movieDetailsJob: MutableState<Job?>,
    private val movieDetailsConnectionId: MutableState<ConnectionId?>,
    private val moviesRequestGeneration: MutableIntState,
    private val moviesJob: MutableState<Job?>,
    private val moviesRetained: MutableState<ForgeRetainedContent<MoviesScreen.Loaded>?>,
    private val moviesCatalogSnapshot: MutableState<MoviesCatalogSnapshot?>,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesPresenter: SeriesPresenter,
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val seriesPlaybackJob: MutableState<Job?>,
    private val seriesPlaybackScreen: MutableState<SeriesPlaybackScreen>,
    private val seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
    private val seriesScreen: MutableState<SeriesScreen>,
    private val seriesDetailsGeneration: MutableIntState,
    private val seriesDetailsJob: MutableState<Job?>,
    private val seriesDetailsSnapshot: MutableState<SeriesDetailsSnapshot?>,
    private val seriesDetailsConnectionId: MutableState<ConnectionId?>,
    private val seriesRequestGeneration: MutableIntState,
    private val seriesJob: MutableState<Job?>,
    private val seriesRetained: MutableState<ForgeRetainedContent<SeriesScreen.Loaded>?>,
    private val seriesCatalogSnapshot: MutableState<SeriesCatalogSnapshot?>,
    private val collectionsRoute: MutableState<ForgeCollectionsRoute>,
    private val collectionsLiveCache: MutableState<ForgeCollectionsLiveCache?>,
    private val liveFromCollections: MutableState<Boolean>,
    private val collectionPickerTarget: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>,
    private val homeVisible: MutableState<Boolean>,
    private val homeGeneration: MutableIntState,
    private val homeJob: MutableState<Job?>,
    private val homePresenter: HomePresenter,
    private val rawHomeState: MutableState<HomeState?>,
    private val presenter: ConnectionPresenter,
    private val screen: MutableState<ConnectionScreen>,
    private val settingsSection: MutableState<ForgeSettingsSectionId?>,
    private val epgSnapshot: MutableState<LiveEpgSnapshot?>,
    private val rootContext: Context,
    private val parental: ParentalCatalogAccess,
    private val collectionNotice: MutableState<String?>,
    private val movieDetailsOrigin: MutableState<DetailsOrigin?>,
    private val seriesDetailsOrigin: MutableState<DetailsOrigin?>,
) : (ForgeRailDestination) -> Unit {
    // Forwards the selected rail destination, together with all captured app state, to navigate.
    override fun invoke(destination: ForgeRailDestination) {
        // Arguments are positional and must stay in exactly the order of navigate's parameters.
        // Many share a type: there are eleven MutableState<Job?> holders, five MutableIntState
        // counters and several MutableState<Boolean> flags. Swapping two of them, for example
        // vodPlaybackJob and seriesPlaybackJob, still compiles but gives navigate the wrong
        // holder. railDestination is the value captured at construction, while destination is the
        // one passed to this call, and the two can differ. Adding a constructor property means
        // adding it here too, in the position navigate expects.
        navigate(
            targets, railDestination, contentFocus, connection,
            collectionsGateway, restoreSettingsFocus, liveScreen, playbackPresenter, scope,
            guideOpenJob, liveReturnFocusChannelId, zap, overlayAutoHide, playerController,
            zapSubmissionParent, zapOpen, zapNotice, livePlaybackJob,
            playerScreen, livePlaybackMode, guideScrollSnapshot,
            guideScreen, guidePresenter, connectionsFromSettings, settingsVisible,
            epgCoordinator, catalogPresenter, categoryManagerReturn, liveJob,
            epgSearchActionJob, epgSearchOpen, liveCatalogSnapshot,
            movieDetailsPresenter, moviesPresenter, vodPlaybackPresenter, vodPlaybackJob,
            vodPlaybackScreen, movieDetailsScreen, moviesScreen,
            movieDetailsGeneration, movieDetailsJob, movieDetailsConnectionId,
            moviesRequestGeneration, moviesJob, moviesRetained,
            moviesCatalogSnapshot, seriesDetailsPresenter, seriesPresenter, seriesPlaybackPresenter,
            seriesPlaybackJob, seriesPlaybackScreen, seriesDetailsScreen,
            seriesScreen, seriesDetailsGeneration, seriesDetailsJob,
            seriesDetailsSnapshot, seriesDetailsConnectionId, seriesRequestGeneration,
            seriesJob, seriesRetained, seriesCatalogSnapshot,
            collectionsRoute, collectionsLiveCache, liveFromCollections,
            collectionPickerTarget, homeVisible, homeGeneration, homeJob,
            homePresenter, rawHomeState, presenter, screen, settingsSection,
            epgSnapshot, rootContext, parental, collectionNotice,
            movieDetailsOrigin, seriesDetailsOrigin, destination,
        )
    }
}
