/*
 * Switches the live catalog to the category of an EPG search result, then hands off to
 * landEpgSearchResult with the same state holders. The catalog state is checked first. Anything
 * but a Loaded screen, or a Loaded screen for another connection, ends the call with no changes.
 * The new category selection is written to liveScreen before landing begins, so the landing step
 * can read it from that holder.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.epg.search.EpgSearchResultItem
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every parameter except catalogPresenter is forwarded unchanged to landEpgSearchResult.
 * catalogPresenter is used only to select the target category.
 */
private suspend fun routeEpgSearchResult(
    connectionId: ConnectionId,
    catalogPresenter: LiveCatalogPresenter,
    target: String,
    liveScreen: MutableState<LiveCatalogScreen>,
    guidePresenter: LiveGuidePresenter,
    item: EpgSearchResultItem,
    watch: Boolean,
    guideScreen: MutableState<LiveGuideUiState>,
    epgSearchRefusals: MutableIntState,
    guideScrollSnapshot: MutableState<GuideScrollSnapshot?>,
    epgSearchOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    livePlaybackJob: MutableState<Job?>,
    livePlaybackMode: MutableState<LiveTvPlaybackMode>,
    playbackPresenter: PlaybackPresenter,
    epgCoordinator: LiveEpgCoordinator,
    playerScreen: MutableState<PlaybackScreen>,
) {
    // Only route while the loaded live catalog still belongs to the same connection.
    val loaded = liveScreen.value as? LiveCatalogScreen.Loaded ?: return
    // Example: a result for connection A that arrives after the catalog has moved to connection B
    // returns here, so neither the catalog nor the guide state is touched.
    if (loaded.connectionId != connectionId) return

    // Select the target category before landing on the result.
    liveScreen.value = catalogPresenter.selectCategory(target)

    // target is passed again so the landing step knows which category was just selected. watch is
    // forwarded as given.
    landEpgSearchResult(
        connectionId = connectionId,
        guidePresenter = guidePresenter,
        target = target,
        item = item,
        watch = watch,
        liveScreen = liveScreen,
        guideScreen = guideScreen,
        epgSearchRefusals = epgSearchRefusals,
        guideScrollSnapshot = guideScrollSnapshot,
        epgSearchOpen = epgSearchOpen,
        scope = scope,
        livePlaybackJob = livePlaybackJob,
        livePlaybackMode = livePlaybackMode,
        playbackPresenter = playbackPresenter,
        epgCoordinator = epgCoordinator,
        playerScreen = playerScreen,
    )
}
