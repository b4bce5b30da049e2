package com.melsazo.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.parentalRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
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
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Opens a collection item: checks parental permission and the current route, then either
// starts live playback or opens the movie or series details.
private fun openCollectionItem(
    scope: CoroutineScope,
    access: ParentalCatalogAccess,
    context: Context,
    collectionsRoute: MutableState<ForgeCollectionsRoute?>,
    collectionNotice: MutableState<String>,
    liveScreen: MutableState<LiveCatalogScreen>,
    epgCoordinator: LiveEpgCoordinator,
    zap: LiveZapSession,
    overlayAutoHide: OverlayAutoHideController,
    playerController: AndroidPlayerController,
    playbackPresenter: PlaybackPresenter,
    zapSubmissionParent: CompletableJob,
    zapOpen: MutableState<Boolean>,
    zapNotice: MutableState<Int?>,
    livePlaybackJob: MutableState<Job?>,
    playerScreen: MutableState<PlaybackScreen>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode?>,
    liveFromCollections: MutableState<Boolean>,
    liveCatalogSnapshot: MutableState<LiveTvCatalogSnapshot?>,
    liveReturnFocusChannelId: MutableState<LiveChannelId?>,
    epgSnapshot: MutableState<LiveEpgSnapshot?>,
    liveJob: MutableState<Job?>,
    catalogPresenter: LiveCatalogPresenter,
    collectionsLiveCache: MutableState<ForgeCollectionsLiveCache?>,
    guideOpenJob: MutableState<Job?>,
    guideScrollSnapshot: MutableState<GuideScrollSnapshot?>,
    guideScreen: MutableState<LiveGuideUiState?>,
    guidePresenter: LiveGuidePresenter,
    categoryManagerReturn: MutableState<Pair<CategoryCatalog, String>?>,
    epgSearchActionJob: MutableState<Job?>,
    epgSearchOpen: MutableState<Boolean>,
    homeState: State<HomeState>,
    movieDetailsPresenter: VodMovieDetailsPresenter,
    movieDetailsGeneration: MutableIntState,
    movieDetailsJob: MutableState<Job?>,
    movieDetailsScreen: MutableState<VodMovieDetailsScreen?>,
    movieDetailsConnectionId: MutableState<ConnectionId?>,
    movieDetailsOrigin: MutableState<DetailsOrigin?>,
    seriesDetailsPresenter: SeriesDetailsPresenter,
    seriesPlaybackPresenter: SeriesPlaybackPresenter,
    seriesPlaybackJob: MutableState<Job?>,
    seriesPlaybackScreen: MutableState<SeriesPlaybackScreen?>,
    seriesPresenter: SeriesPresenter,
    seriesDetailsScreen: MutableState<SeriesDetailsScreen?>,
    seriesScreen: MutableState<SeriesScreen?>,
    seriesDetailsGeneration: MutableIntState,
    seriesDetailsJob: MutableState<Job?>,
    seriesDetailsSnapshot: MutableState<SeriesDetailsSnapshot?>,
    seriesDetailsConnectionId: MutableState<ConnectionId?>,
    seriesDetailsOrigin: MutableState<DetailsOrigin?>,
    route: ForgeCollectionsRoute,
    catalog: ForgeCollectionCatalog,
    reference: CollectionItemRef,
) {
    // All checks and loads run in a coroutine on the given scope, so this function returns without
    // waiting for the item to open.
    scope.launch {
        // A null permit means the item is blocked, so nothing opens. The route check drops the
        // request if the collections screen has moved to another route before this coroutine ran.
        if (access.permit(route.connectionId, reference.parentalRef()) == null ||
            collectionsRoute.value != route
        ) {
            return@launch
        }
        // The plan comes from the reference type and the catalog's current availability for that
        // reference.
        when (val plan = forgeCollectionOpenPlan(reference, catalog.availability(reference))) {
            ForgeCollectionOpenPlan.Unavailable -> {
                // When an item is unavailable, only a notice is shown and no screen changes.
                collectionNotice.value = context.getString(R.string.collection_unavailable_hint)
            }
            is ForgeCollectionOpenPlan.PlayLive -> {
                // The Loading screen, showing the connection name, is set before the live section
                // opens. The user sees a loading state right away instead of the previous catalog.
                liveScreen.value = LiveCatalogScreen.Loading(
                    connectionName = route.connectionName,
                )
                // initialFocusChannelId asks for focus on the collected channel.
                // preserveSnapshotBeforeLoading keeps the existing live snapshot while the section
                // loads.
                openLiveSection(
                    epgCoordinator = epgCoordinator,
                    scope = scope,
                    zap = zap,
                    overlayAutoHide = overlayAutoHide,
                    playerController = playerController,
                    playbackPresenter = playbackPresenter,
                    zapSubmissionParent = zapSubmissionParent,
                    zapOpen = zapOpen,
                    zapNotice = zapNotice,
                    livePlaybackJob = livePlaybackJob,
                    playerScreen = playerScreen,
                    livePlaybackMode = livePlaybackMode,
                    liveFromCollections = liveFromCollections,
                    liveCatalogSnapshot = liveCatalogSnapshot,
                    liveReturnFocusChannelId = liveReturnFocusChannelId,
                    epgSnapshot = epgSnapshot,
                    liveJob = liveJob,
                    catalogPresenter = catalogPresenter,
                    context = context,
                    liveScreen = liveScreen,
                    parentalAccess = access,
                    collectionsLiveCache = collectionsLiveCache,
                    guideOpenJob = guideOpenJob,
                    guideScrollSnapshot = guideScrollSnapshot,
                    guideScreen = guideScreen,
                    guidePresenter = guidePresenter,
                    collectionNotice = collectionNotice,
                    categoryManagerReturn = categoryManagerReturn,
                    epgSearchActionJob = epgSearchActionJob,
                    epgSearchOpen = epgSearchOpen,
                    connectionId = route.connectionId,
                    initialFocusChannelId = plan.channelId,
                    preserveSnapshotBeforeLoading = true,
                )
            }
            is ForgeCollectionOpenPlan.MovieDetails,
            is ForgeCollectionOpenPlan.SeriesDetails -> {
                val collectedImage = catalog.info(reference)
                // Cached metadata is only looked up when the collected info lacks a title or an
                // image URL. When both are present, `cached` stays null and the fallbacks come
                // from the collected info alone.
                val cached = if (
                    collectedImage?.title != null &&
                    collectedImage.imageUrl != null
                ) {
                    null
                } else {
                    catalog.cachedMetadata(reference)
                }
                // The route or home state may have changed while the metadata was loading.
                val readyState = homeState.value as? HomeState.Ready
                // Only detailId is compared here, together with the connection of the Ready home
                // state. The full route is compared again just before opening.
                if (!route.belongsTo(readyState?.connectionId) ||
                    collectionsRoute.value?.detailId != route.detailId
                ) {
                    return@launch
                }
                // Title order is collected title, then cached title, then a generic type label.
                // Any type other than Movie gets the series label.
                val fallbackTitle = collectedImage?.title ?: cached?.title ?: context.getString(
                    when (reference.type) {
                        CollectionItemType.Movie -> R.string.collection_type_movie
                        else -> R.string.collection_type_series
                    },
                )
                // The collected image wins. Otherwise the cached poster goes through
                // forgeCollectionImageUrl, which is also called with null when nothing was cached.
                val fallbackImageUrl = collectedImage?.imageUrl ?: forgeCollectionImageUrl(cached?.posterUrl)
                // Both guards are checked again after the lookups above and before any details
                // state is written. This way a route change or a newly denied permit stops the
                // open. Here the whole route is compared, not only its detailId.
                if (collectionsRoute.value != route ||
                    access.permit(route.connectionId, reference.parentalRef()) == null
                ) {
                    return@launch
                }
                // This branch only handles MovieDetails and SeriesDetails, so the plan is matched
                // again to reach the typed ids.
                when (plan) {
                    is ForgeCollectionOpenPlan.MovieDetails -> openMovieDetailsFromCollections(
                        scope = scope,
                        presenter = movieDetailsPresenter,
                        detailsGeneration = movieDetailsGeneration,
                        detailsJob = movieDetailsJob,
                        detailsScreen = movieDetailsScreen,
                        detailsConnectionId = movieDetailsConnectionId,
                        detailsOrigin = movieDetailsOrigin,
                        routeConnectionId = route.connectionId,
                        movieId = plan.movieId,
                        fallbackTitle = fallbackTitle,
                        fallbackImageUrl = fallbackImageUrl,
                    )
                    is ForgeCollectionOpenPlan.SeriesDetails -> openSeriesDetailsFromCollections(
                        scope = scope,
                        presenter = seriesDetailsPresenter,
                        playerController = playerController,
                        overlayAutoHide = overlayAutoHide,
                        seriesPlaybackPresenter = seriesPlaybackPresenter,
                        seriesPlaybackJob = seriesPlaybackJob,
                        seriesPlaybackScreen = seriesPlaybackScreen,
                        seriesPresenter = seriesPresenter,
                        detailsScreen = seriesDetailsScreen,
                        seriesScreen = seriesScreen,
                        detailsGeneration = seriesDetailsGeneration,
                        detailsJob = seriesDetailsJob,
                        detailsSnapshot = seriesDetailsSnapshot,
                        detailsConnectionId = seriesDetailsConnectionId,
                        detailsOrigin = seriesDetailsOrigin,
                        routeConnectionId = route.connectionId,
                        seriesId = plan.seriesId,
                        fallbackTitle = fallbackTitle,
                        fallbackImageUrl = fallbackImageUrl,
                    )
                    // These arms cannot be reached here, because the outer when already handled
                    // both cases. They exist only so the match is exhaustive.
                    ForgeCollectionOpenPlan.Unavailable,
                    is ForgeCollectionOpenPlan.PlayLive -> Unit
                }
            }
        }
    }
}
