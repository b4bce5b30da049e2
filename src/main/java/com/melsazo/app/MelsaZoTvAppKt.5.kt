package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow

import kotlinx.coroutines.launch

// Closes any live playback, resets the live state and starts a coroutine that opens the live
// catalog, then the guide or a preview of the requested channel.
private fun openLiveSection(
    connectionId: String,
    channelId: LiveChannelId? = null,
    openGuideWhenReady: Boolean = false,
    fromCollections: Boolean = false,
) {
    // Any open playback and the previous live job and guide connection are torn down first, so a
    // stale job cannot later overwrite the catalog, guide or player state this call resets.
    closeLivePlayback()
    liveFromCollections = fromCollections
    liveCatalogSnapshot = null
    liveReturnFocusChannelId = null
    epgSnapshot = null
    liveJob?.cancel()
    epgCoordinator.cancel()
    liveJob = scope.launch {
        // The callback can run several times while the catalog loads. A guide connection is
        // started for each Loaded screen without blocking that callback.
        liveScreen = catalogPresenter.open(connectionId) { screen ->
            liveScreen = screen
            if (screen is LiveCatalogScreen.Loaded) launch { epgCoordinator.connect(screen) }
        }
        // Only a Loaded result leads on to caching, the guide or a preview; any other screen is
        // just left showing.
        val loaded = liveScreen as? LiveCatalogScreen.Loaded
        if (fromCollections && loaded != null) {
            // The cache is marked complete only when no playlist entries were skipped, because
            // only then does a missing channel prove anything.
            collectionsLiveCache = ForgeCollectionsLiveCache(
                connectionId = loaded.connectionId,
                channels = catalogPresenter.liveChannels().map { channel ->
                    LiveChannelRow(
                        channel.id,
                        channel.name,
                        null,
                        channel.logoUrl != null,
                        channel.logoUrl,
                    )
                },
                complete = loaded.summary.skippedEntries == 0,
            )
        }
        if (loaded != null && openGuideWhenReady) openGuide(loaded)
        // The requested channel is looked up only in the loaded screen's channel list. A channel
        // found in the full list but not in this one gives no preview and no notice.
        val row = channelId?.let { requested ->
            loaded?.channels?.find { it.id == requested }
        }
        // A complete catalog that does not contain the requested channel at all means it is gone.
        if (fromCollections && loaded != null && channelId != null && row == null &&
            loaded.summary.skippedEntries == 0 &&
            catalogPresenter.liveChannels().none { it.id == channelId }
        ) {
            // The notice is set before the section closes. The collections flag is cleared
            // afterwards and the job returns without opening a preview.
            collectionNotice = rootContext.getString(R.string.collection_feedback_unavailable)
            closeLiveSection()
            liveFromCollections = false
            return@launch
        }
        if (loaded != null && row != null) {
            // Focus is stored on the requested row before playback opens, so that row stays
            // focused behind the preview.
            liveScreen = catalogPresenter.rememberFocusedChannel(row.id)
            livePlaybackMode = LiveTvPlaybackMode.Preview
            playerScreen = playbackPresenter.open(
                connectionId = loaded.connectionId,
                categoryId = loaded.selectedCategoryId,
                channels = loaded.channels,
                channelId = row.id,
            ) { screen -> playerScreen = screen }
            // Guide rows may have arrived before the player existed, so the current ones are
            // applied right after it opens.
            playerScreen = playbackPresenter.applyEpg(epgCoordinator.currentRows())
            // This is set only after the preview has opened, so returning from playback refocuses
            // this channel.
            liveReturnFocusChannelId = row.id
        }
    }
}

@Composable
private fun HomeScreen(
    model: ForgeHomeViewModel,
    contentViewModel: ForgeContentSelectionViewModel?,
    onBrowse: (ForgeSection) -> Unit,
    onReloadSavedContent: (ForgeConnectionSummary) -> Unit,
    onUseAnotherConnection: () -> Unit,
) {
    // While restoring, back does nothing. On failure, both back and the primary action retry the
    // restore.
    when (val state = model.screen) {
        HomeScreen.Restoring -> DestinationScreen(
            title = stringResource(R.string.app_name),
            subtitle = stringResource(R.string.status_restoring),
            body = stringResource(R.string.home_restoring_message),
            onBack = {},
        )

        is HomeScreen.Failed -> DestinationScreen(
            title = stringResource(R.string.app_name),
            subtitle = stringResource(R.string.status_failed),
            body = stringResource(R.string.home_failure_message),
            onBack = model::retryRestore,
            primaryAction = stringResource(R.string.retry),
            onPrimaryAction = model::retryRestore,
        )

        is HomeScreen.NeedsConnection -> {
            when (state.issue) {
                // Only the no-connections case shows setup; the other issues offer a reconnect or
                // another saved source.
                RestoreIssue.NoConnections -> {
                    SetupScreen(
                        maximumPages = state.maximumProviderConnections,
                        onImportProviderPlaylist = model::importProviderPlaylist,
                    )
                }
                RestoreIssue.NeedsConnection -> {
                    DestinationScreen(
                        title = stringResource(R.string.app_name),
                        subtitle = stringResource(R.string.status_connection_required),
                        body = stringResource(R.string.home_reconnect_message),
                        onBack = {},
                        primaryAction = stringResource(R.string.home_reconnect_action),
                        onPrimaryAction = model::showConnectionOptions,
                    )
                }
                RestoreIssue.MissingReturnConnection -> {
                    DestinationScreen(
                        title = stringResource(R.string.app_name),
                        subtitle = stringResource(R.string.status_connection_required),
                        body = stringResource(R.string.collections_no_trusted_return_message),
                        onBack = {},
                        primaryAction = stringResource(R.string.collections_choose_saved_content),
                        onPrimaryAction = state.onChooseSavedContent,
                        secondaryAction = stringResource(R.string.collections_use_another_connection),
                        onSecondaryAction = onUseAnotherConnection,
                    )
                }
            }
        }

        is HomeScreen.Ready -> Saf9KontMainContent(
            contentModel = contentViewModel,
            restoredSummary = state.summary,
            categories = state.sections,
            maximumConnections = state.maximumConnections,
            canRenameProviderConnection = state.canRenameProviderConnection,
            canDeleteProviderConnection = state.canDeleteProviderConnection,
            onSearchCurrentContent = { query, target ->
                model.importProviderPlaylistForSearch(query, state.summary.connectionId, target)
            },
            onPlay = onBrowse,
            onLoadAuxiliarySavedContent = model::loadAuxiliarySavedContent,
            onLoadProviderConnectionHealth = model::loadProviderConnectionHealth,
            selectedConnectionId = state.selectedConnectionId,
            generation = state.generation,
        )
    }
}

private sealed interface SetupFlow {
    data object Choice : SetupFlow
    data object FirstBoot : SetupFlow

}

/**
 * A section with no entry in the counts is reported as 0 groups, not left out.
 */
internal val ForgeRestoredContentSummary.locallyAvailableCategoryCounts: ForgeLocalCategoryCounts
    get() = ForgeLocalCategoryCounts(
        liveGroups = counts[ForgeSection.Channels]?.availableCount ?: 0,
        movieGroups = counts[ForgeSection.Movies]?.availableCount ?: 0,
        seriesGroups = counts[ForgeSection.Series]?.availableCount ?: 0,
    )

@Composable
private fun SavedContentLoading(onBack: () -> Unit) {
    DestinationScreen(
        title = stringResource(R.string.status_loading_saved_content),
        subtitle = stringResource(R.string.collections_source_badge),
        body = stringResource(R.string.collections_loading_saved_content),
        onBack = onBack,
    )
}

@Composable
private fun SavedContentUnavailable(
    status: ForgeStoredCatalogSourceStatus,
    onBack: () -> Unit,
    onReloadSelection: () -> Unit,
    onUseAnotherConnection: () -> Unit,
) {
    val body = when (status) {
        // When provider saving is unsupported, the reconnect message is shown instead of the
        // generic unavailable text.
        ForgeStoredCatalogSourceStatus.ProviderSaveUnsupported -> stringResource(R.string.home_reconnect_message)
        else -> stringResource(R.string.collections_saved_content_unavailable_message)
    }
    DestinationScreen(
        title = stringResource(R.string.status_saved_content_unavailable),
        subtitle = stringResource(R.string.status_connection_required),
        body = body,
        onBack = onBack,
        primaryAction = stringResource(R.string.collections_choose_saved_content),
        onPrimaryAction = onReloadSelection,
        secondaryAction = stringResource(R.string.collections_use_another_connection),
        onSecondaryAction = onUseAnotherConnection,
    )
}
