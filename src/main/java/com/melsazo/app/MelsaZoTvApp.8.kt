package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.domain.connection.ConnectionId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.epg.LiveEpgSnapshot
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.preferences.category.CategoryPreferences
import com.melsazo.app.shared.preferences.category.CategoryPreferencesRepository
import com.melsazo.app.shared.preferences.category.CategoryScope
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.vod.MoviesPresenter
import com.melsazo.app.shared.presentation.vod.VodPlaybackScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

@Composable
private fun ForgeCollectionPickerHost(
    target: ForgeCollectionTarget,
    connectionId: ConnectionId?,
    gateway: ForgeCollectionMembershipGateway,
    membershipError: MutableState<String?>,
    selectedMembers: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>,
) {
    // These lambdas are remembered without keys. They keep a stable identity across
    // recompositions, but they stay bound to the MutableState objects passed on first composition.
    val onMembershipError = remember { { message: String -> setMembershipError(membershipError, message) } }
    val onDismiss = remember { { setCollectionPickerRequest(selectedMembers, null) } }
    ForgeCollectionPicker(target, connectionId, gateway, onMembershipError, onDismiss)
}

// Runs the action only while it is still the pending one, then clears it.
private fun handleParentalCategoryAction(
    action: TvParentalCategoryAction,
    scope: CoroutineScope,
    lease: MutableState<TvParentalCategoryAction?>,
    catalogAccess: ParentalCatalogAccess?,
    movies: MoviesPresenter?,
    series: SeriesPresenter?,
    liveCatalog: LiveCatalogPresenter?,
    liveEpg: LiveEpgCoordinator?,
    selectedMembers: MutableState<Pair<ConnectionId, ForgeCollectionTarget>?>,
    movieCategoryId: MutableState<String?>,
    seriesCategoryId: MutableState<String?>,
) {
    // Identity, not equality, decides here: an equal but distinct action object does not match.
    // Clearing the lease before launching means a repeated call with the same action cannot start
    // it twice.
    if (getPendingParentalCategoryAction(lease) === action) {
        setPendingParentalCategoryAction(lease, null)
        // If the scope is cancelled before this coroutine runs, the action is dropped even though
        // the lease is already cleared.
        scope.launch {
            applyParentalCategoryAction(
                action,
                catalogAccess,
                movies,
                series,
                liveCatalog,
                liveEpg,
                selectedMembers,
                movieCategoryId,
                seriesCategoryId
            )
        }
    }
}

/**
 * The branches differ only in phase, surfaceGeneration and failureMessage. Resolving has no
 * attempt yet, so its surfaceGeneration is null. Only Failure carries a failure message. Because
 * this when has no else branch, a new screen state fails to compile until it is mapped here.
 */
private fun VodPlaybackScreen.toOnDemandPlayerUi(): OnDemandPlayerUi = when (val screen = this) {
    is VodPlaybackScreen.Resolving -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "MOVIE",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Resolving,
        surfaceGeneration = null
    )

    is VodPlaybackScreen.Preparing -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "MOVIE",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Preparing,
        surfaceGeneration = screen.attempt
    )

    is VodPlaybackScreen.Buffering -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "MOVIE",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Buffering,
        surfaceGeneration = screen.attempt
    )

    is VodPlaybackScreen.Playing -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "MOVIE",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Playing,
        surfaceGeneration = screen.attempt
    )

    is VodPlaybackScreen.Paused -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "MOVIE",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Paused,
        surfaceGeneration = screen.attempt
    )

    is VodPlaybackScreen.Failure -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "MOVIE",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Failure,
        surfaceGeneration = screen.attempt,
        failureMessage = screen.message
    )
}

/**
 * This mirrors the movie mapping with ownerLabel "SERIES". Keep both in step when OnDemandPlayerUi
 * gains a field, since each branch builds the object in full.
 */
private fun SeriesPlaybackScreen.toOnDemandPlayerUi(): OnDemandPlayerUi = when (val screen = this) {
    is SeriesPlaybackScreen.Resolving -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "SERIES",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Resolving,
        surfaceGeneration = null
    )

    is SeriesPlaybackScreen.Preparing -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "SERIES",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Preparing,
        surfaceGeneration = screen.attempt
    )

    is SeriesPlaybackScreen.Buffering -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "SERIES",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Buffering,
        surfaceGeneration = screen.attempt
    )

    is SeriesPlaybackScreen.Playing -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "SERIES",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Playing,
        surfaceGeneration = screen.attempt
    )

    is SeriesPlaybackScreen.Paused -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "SERIES",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Paused,
        surfaceGeneration = screen.attempt
    )

    is SeriesPlaybackScreen.Failure -> OnDemandPlayerUi(
        title = screen.info.title,
        message = screen.info.metadata,
        ownerLabel = "SERIES",
        transientVisible = screen.info.overlayVisible,
        tracks = screen.info.tracks,
        selectionState = screen.info.selector,
        phase = OnDemandPlaybackPhase.Failure,
        surfaceGeneration = screen.attempt,
        failureMessage = screen.message
    )
}

// Waits for the next frame so the focus target is attached before requesting focus.
suspend fun FocusRequester.requestFocusAfterComposition() {
    // Only the suspension until the next frame matters; the frame time is ignored.
    withFrameNanos {
    }
    requestFocus()
}

@Composable
private fun ObserveCategoryPreferences(
    repository: CategoryPreferencesRepository?,
    connectionId: ConnectionId?,
    catalog: CategoryCatalog,
    onPreferences: suspend (ConnectionId, CategoryPreferences) -> Unit,
) {
    // Reading the latest callback through this state lets a new lambda take effect without
    // restarting the collection. Adding onPreferences to the effect keys would resubscribe on
    // every recomposition that builds a new lambda.
    val applyPreferences by rememberUpdatedState(onPreferences)
    // A change to any key cancels the running collection and starts a new one for the new scope.
    LaunchedEffect(repository, connectionId, catalog) {
        // With no repository or no connection, nothing is observed and onPreferences is never
        // called.
        val source = repository ?: return@LaunchedEffect
        val owner = connectionId ?: return@LaunchedEffect
        // The empty catch ends collection quietly on an upstream failure. Preferences then stop
        // updating until repository, connection or catalog changes and restarts the effect. It
        // does not catch exceptions thrown by the collect block.
        source.observe(CategoryScope(owner, catalog))
            .catch { }
            .collect { preferences ->
                applyPreferences(owner, preferences)
            }
    }
}

internal fun setLiveEpgSnapshot(state: MutableState<LiveEpgSnapshot?>, snapshot: LiveEpgSnapshot?) {
    state.value = snapshot
}

/**
 * Replacing the stored Job does not cancel the previous one. The caller must cancel it first if it
 * should stop, and the same holds for the playback job setters below.
 */
private fun setLiveCatalogJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

internal fun setLiveTvCatalogSnapshot(state: MutableState<LiveTvCatalogSnapshot?>, snapshot: LiveTvCatalogSnapshot?) {
    state.value = snapshot
}

internal fun setLivePlaybackScreen(state: MutableState<PlaybackScreen?>, screen: PlaybackScreen?) {
    state.value = screen
}

private fun setLivePlaybackJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setLiveTvPlaybackMode(state: MutableState<LiveTvPlaybackMode>, mode: LiveTvPlaybackMode) {
    state.value = mode
}

internal fun setVodPlaybackScreen(state: MutableState<VodPlaybackScreen?>, screen: VodPlaybackScreen?) {
    state.value = screen
}

private fun setVodPlaybackJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}
