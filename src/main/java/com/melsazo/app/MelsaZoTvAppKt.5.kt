/*
 * Turns the home view model's current screen state into one of several full-screen composables,
 * usually a DestinationScreen, and also holds a setup-flow marker, a per-section count extension,
 * and two saved-content status screens. HomeScreen reads model.screen on each recomposition and
 * picks one branch. Restore failures and missing connections become message screens whose buttons
 * call back into the model or the caller. A Ready state is handed to Saf9KontMainContent together
 * with the model callbacks it needs.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.live.LiveChannelRow

import kotlinx.coroutines.launch

@Composable
private fun HomeScreen(
    model: ForgeHomeViewModel,
    contentViewModel: ForgeContentSelectionViewModel?,
    onBrowse: (ForgeSection) -> Unit,
    onReloadSavedContent: (ForgeConnectionSummary) -> Unit,
    onUseAnotherConnection: () -> Unit,
) {
    // Binding model.screen to state lets each branch read that variant's own fields after the type
    // check, such as issue, summary or generation.
    when (val state = model.screen) {
        // While a restore is running, back is a no-op and there is no action button, so the user
        // waits on this screen.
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
            // A NeedsConnection state is split further by its issue, and each issue gets its own
            // screen and actions.
            when (state.issue) {
                RestoreIssue.NoConnections -> {
                    // With no saved connections, the first-run setup screen is shown, and the
                    // provider connection limit is passed as its page maximum.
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
                // The primary action comes from the state itself, while the secondary action uses
                // the caller's onUseAnotherConnection.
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

/**
 * A closed set of two singleton setup steps, so a `when` over it needs no else branch.
 */
private sealed interface SetupFlow {
    data object Choice : SetupFlow
    data object FirstBoot : SetupFlow

}

/**
 * Each count comes from that section's availableCount, and a missing section counts as 0. For
 * example, if only Channels is present with 12 available, the result is liveGroups 12, movieGroups
 * 0 and seriesGroups 0.
 */
internal val ForgeRestoredContentSummary.locallyAvailableCategoryCounts: ForgeLocalCategoryCounts
    get() = ForgeLocalCategoryCounts(
        liveGroups = counts[ForgeSection.Channels]?.availableCount ?: 0,
        movieGroups = counts[ForgeSection.Movies]?.availableCount ?: 0,
        seriesGroups = counts[ForgeSection.Series]?.availableCount ?: 0,
    )

@Composable
private fun SavedContentLoading(onBack: () -> Unit) {
    // Only back is offered while saved content is loading, and there is no action button.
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
    // ProviderSaveUnsupported reuses the reconnect message, and every other status shares the
    // generic unavailable message.
    val body = when (status) {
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
