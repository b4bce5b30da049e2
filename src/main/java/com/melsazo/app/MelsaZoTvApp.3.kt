package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.GuideFocusNode
import com.melsazo.app.shared.epg.GuideFocusZone
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.epg.search.EpgSearchResultItem
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalControl
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.allChannelsCategory
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Handles a chosen EPG search result: checks that the result is still authorised,
// resolves the category and channel in the guide, and either goes through the
// parental category step or lands on the programme directly.
private fun routeEpgSearchResult(
    deps: TvEpgSearchDeps?,
    scope: CoroutineScope,
    liveScreen: MutableState<LiveCatalogScreen>,
    epgSearchJob: MutableState<Job?>,
    guidePresenter: LiveGuidePresenter,
    epgSearchRefusals: MutableIntState,
    guideScreen: MutableState<LiveGuideUiState?>,
    guideScrollSnapshot: MutableState<GuideScrollSnapshot?>,
    epgSearchOpen: MutableState<Boolean>,
    livePlaybackJob: MutableState<Job?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    playbackPresenter: PlaybackPresenter,
    epgCoordinator: LiveEpgCoordinator,
    playerScreen: MutableState<PlaybackScreen?>,
    catalogPresenter: LiveCatalogPresenter,
    moviesPresenter: MoviesPresenter,
    seriesPresenter: SeriesPresenter,
    parentalSession: State<ParentalControl.Session>,
    actionNumber: MutableIntState,
    parental: ParentalCatalogAccess,
    moviesScreen: MutableState<MoviesScreen>,
    seriesScreen: MutableState<SeriesScreen>,
    pending: MutableState<TvParentalCategoryAction?>,
    item: EpgSearchResultItem,
    watch: Boolean,
) {
    // Without a loaded screen or search dependencies, the pick is dropped with no refusal counted.
    val loaded = readLiveScreen(liveScreen) as? LiveCatalogScreen.Loaded ?: return
    deps ?: return
    // Captured before the launch so later checks compare against the connection shown when the
    // result was picked.
    val connectionId = loaded.connectionId
    // Cancelling the earlier search job keeps an older pick from landing after this one.
    readEpgSearchJob(epgSearchJob)?.cancel()
    // Only lands if the same connection is still shown and the guide is open.
    suspend fun landOnProgramme(categoryId: LiveCategoryId) {
        // This runs after suspension points, so the connection or the guide may have changed since
        // the pick; landing then stops without counting a refusal.
        if (
            (readLiveScreen(liveScreen) as? LiveCatalogScreen.Loaded)?.connectionId != connectionId ||
            readGuideScreen(guideScreen) == null
        ) {
            return
        }
        val landed =
            guidePresenter.showProgramme(categoryId, item.channelId, item.startMillis) as? LiveGuideUiState.Loaded
                ?: return
        val rowIndex = landed.rows.indexOfFirst { it.channelId == item.channelId }
        // The channel can be missing from the landed rows; that counts as a refusal, like a failed
        // authorisation or lookup.
        if (rowIndex < 0) {
            writeEpgSearchRefusals(epgSearchRefusals, readEpgSearchRefusals(epgSearchRefusals) + 1)
            return
        }
        val hasProgramme =
            landed.rows[rowIndex].programmes.any { it.id == item.programmeId }
        // If the programme is not in the landed row, focus falls back to the channel at the
        // result's start time.
        val focus =
            if (hasProgramme) {
                GuideFocusNode(
                    zone = GuideFocusZone.Programme,
                    channelId = item.channelId,
                    programmeId = item.programmeId,
                    anchorMillis = item.startMillis,
                )
            } else {
                GuideFocusNode(
                    zone = GuideFocusZone.Channel,
                    channelId = item.channelId,
                    anchorMillis = item.startMillis,
                )
            }
        writeGuideScreen(guideScreen, landed)
        // The row index comes from the landed state; the other offsets start at zero.
        writeGuideScrollSnapshot(guideScrollSnapshot, GuideScrollSnapshot(rowIndex, 0, focus, 0))
        // Search closes only after the guide state and scroll are written.
        writeEpgSearchOpen(epgSearchOpen, false)
        if (watch) {
            playChannelFromGuide(
                liveScreen = liveScreen,
                scope = scope,
                livePlaybackJob = livePlaybackJob,
                livePlaybackMode = livePlaybackMode,
                playbackPresenter = playbackPresenter,
                epgCoordinator = epgCoordinator,
                playerScreen = playerScreen,
                channelId = item.channelId,
            )
        }
    }
    writeEpgSearchJob(
        epgSearchJob,
        scope.launch {
            // Authorisation is checked inside the job, so each pick is checked again.
            if (!deps.stillAuthorized(connectionId, item)) {
                writeEpgSearchRefusals(epgSearchRefusals, readEpgSearchRefusals(epgSearchRefusals) + 1)
                return@launch
            }
            val guideCategoryId = (readGuideScreen(guideScreen) as? LiveGuideUiState.Loaded)?.categoryId
            val candidates =
                epgSearchGuideCandidates(
                    guideCategoryId,
                    item.categoryId,
                    loaded.categories.map { it.id },
                    allChannelsCategory,
                )
            val location =
                guidePresenter.locate(candidates, item.channelId)
            if (location == null) {
                writeEpgSearchRefusals(epgSearchRefusals, readEpgSearchRefusals(epgSearchRefusals) + 1)
                return@launch
            }
            // When the guide already shows the located category, it lands directly and skips the
            // parental category step.
            if (guideCategoryId == location) {
                landOnProgramme(location)
            } else {
                // A different category goes through the parental category selection, with landing
                // passed as the step to run after it.
                selectParentalCategory(
                    catalogPresenter,
                    moviesPresenter,
                    seriesPresenter,
                    scope,
                    parentalSession,
                    actionNumber,
                    parental,
                    liveScreen,
                    moviesScreen,
                    seriesScreen,
                    pending,
                    CategoryCatalog.Live,
                    location,
                ) {
                    landOnProgramme(location)
                }
            }
        },
    )
}
