package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun MutableState<SeriesEpisodeId?>.episodeIdValue(): SeriesEpisodeId? = value
private fun MutableState<SeriesEpisodeId?>.setEpisodeId(value: SeriesEpisodeId?) { this.value = value }

private fun MutableState<SeriesEpisodeFocusKind>.focusKindValue(): SeriesEpisodeFocusKind = value
private var MutableState<Boolean>.isFlagSet: Boolean
    get() = value
    set(value) {
        this.value = value
    }
private fun MutableState<Int?>.readAnchorIndex(): Int? = value
private fun MutableState<Int?>.readEpisodeIndex(): Int? = value
private fun MutableState<TvContextMenuInputState>.menuInputStateValue(): TvContextMenuInputState = value

/**
 * Captures both lists' scroll positions and the focused episode, so every play request carries the
 * screen position it came from.
 */
private fun seriesDetailsSnapshot(
    seasonListState: LazyListState,
    episodeListState: LazyListState,
    focusedEpisodeId: SeriesEpisodeId,
): SeriesDetailsSnapshot = SeriesDetailsSnapshot(
    seasonFirstVisibleItemIndex = seasonListState.firstVisibleItemIndex,
    seasonFirstVisibleItemScrollOffset = seasonListState.firstVisibleItemScrollOffset,
    episodeFirstVisibleItemIndex = episodeListState.firstVisibleItemIndex,
    episodeFirstVisibleItemScrollOffset = episodeListState.firstVisibleItemScrollOffset,
    focusedEpisodeId = focusedEpisodeId,
)

private fun playEpisode(
    loadedState: SeriesDetailsScreen.Loaded,
    onPlayEpisode: (
        SeriesEpisode,
        SeriesEpisodePlaybackStart,
        SeriesDetailsSnapshot,
    ) -> Unit,
    seasonListState: LazyListState,
    episodeListState: LazyListState,
    episode: SeriesEpisode,
) {
    val progress = loadedState.playbackProgressByEpisodeId[episode.id]
    // An episode marked Watched ignores any saved progress, so the policy gets null and never
    // resumes near the end of a finished episode.
    val effectiveProgress = progress.takeUnless {
        loadedState.episodeWatchedStates[episode.id] == WatchedState.Watched
    }
    onPlayEpisode(
        episode,
        SeriesEpisodePlaybackProgressPolicy.start(effectiveProgress),
        seriesDetailsSnapshot(seasonListState, episodeListState, episode.id),
    )
}

private fun requestEpisodeFocus(
    selectEpisode: (SeriesEpisodeId) -> SeriesEpisode,
    targetEpisodeId: SeriesEpisodeId,
    kind: SeriesEpisodeFocusKind,
    coroutineScope: CoroutineScope,
    pendingEpisodeId: MutableState<SeriesEpisodeId?>,
    pendingFocusKind: MutableState<SeriesEpisodeFocusKind>,
    episodes: List<SeriesEpisode>,
    episodeListState: LazyListState,
    episodeRowFocusRequester: FocusRequester,
    episodeWatchFocusRequester: FocusRequester,
) {
    // The pending target and kind are stored before the selection changes and before the coroutine
    // runs, so any recomposition triggered by selectEpisode already sees which episode and which
    // control should get focus.
    pendingEpisodeId.setEpisodeId(targetEpisodeId)
    pendingFocusKind.setFocusKind(kind)
    selectEpisode(targetEpisodeId)
    coroutineScope.launch {
        val index = episodes.indexOfFirst { it.id == targetEpisodeId }
        // If the id is not in this episode list (for example, the list changed before the
        // coroutine ran), nothing scrolls and focus stays where it is.
        if (index < 0) return@launch
        // Scroll only when the target row is not laid out yet, then wait a frame so it can take focus.
        if (episodeListState.layoutInfo.visibleItemsInfo.none { it.index == index }) {
            episodeListState.scrollToItem(index)
        }
        withFrameNanos { }
        when (kind) {
            SeriesEpisodeFocusKind.Row -> episodeRowFocusRequester.requestFocus()
            SeriesEpisodeFocusKind.Eye -> episodeWatchFocusRequester.requestFocus()
        }
    }
}

private fun closeSeasonContextMenu(
    contextMenuSeasonIndex: MutableState<Int?>,
    focusSeasonIndex: MutableState<Int?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    // The anchor must be read before it is cleared, because that value is what hands focus back to
    // the season tab that opened the menu.
    focusSeasonIndex.writeEpisodeIndex(contextMenuSeasonIndex.readAnchorIndex())
    contextMenuSeasonIndex.writeAnchorIndex(null)
    // Re-arming lets the menu react to the next key press after it has closed.
    menuInputState.setMenuInputState(TvContextMenuInputState.Armed)
}

private fun FocusProperties.applyRightFocus(
    seasonTab: FocusRequester,
    eye: FocusRequester,
    episode: SeriesEpisode?,
    hasProgress: (SeriesEpisode) -> Boolean,
    watchedEye: FocusRequester,
    row: FocusRequester,
) {
    up = seasonTab
    right = eye
    // Down reaches the watched-eye control only for an episode with progress. A null episode or
    // one without progress goes to the row.
    down = if (episode != null && hasProgress(episode)) watchedEye else row
}

private fun FocusProperties.applyLeftFocus(
    seasonTab: FocusRequester,
    row: FocusRequester,
    episode: SeriesEpisode?,
    hasProgress: (SeriesEpisode) -> Boolean,
    watchedEye: FocusRequester,
    rowDown: FocusRequester,
) {
    up = seasonTab
    left = row
    // Mirrors the right-side rule. With no episode or no progress, down goes to rowDown instead of
    // the watched eye.
    down = if (episode != null && hasProgress(episode)) watchedEye else rowDown
}

private fun playResumeOrBeginning(
    onPlayEpisode: (
        SeriesEpisode,
        SeriesEpisodePlaybackStart,
        SeriesDetailsSnapshot,
    ) -> Unit,
    episode: SeriesEpisode,
    resumePositionMs: Long?,
    seasonListState: LazyListState,
    episodeListState: LazyListState,
) {
    onPlayEpisode(
        episode,
        resumePositionMs?.let(SeriesEpisodePlaybackStart::Resume)
            ?: SeriesEpisodePlaybackStart.Beginning,
        seriesDetailsSnapshot(seasonListState, episodeListState, episode.id),
    )
}

private fun playFromBeginning(
    onPlayEpisode: (
        SeriesEpisode,
        SeriesEpisodePlaybackStart,
        SeriesDetailsSnapshot,
    ) -> Unit,
    episode: SeriesEpisode,
    seasonListState: LazyListState,
    episodeListState: LazyListState,
) {
    onPlayEpisode(
        episode,
        SeriesEpisodePlaybackStart.Beginning,
        seriesDetailsSnapshot(seasonListState, episodeListState, episode.id),
    )
}

private fun toggleWatchedAndClose(
    onToggleSeasonWatched: (Int, Boolean) -> Unit,
    seasonNumber: Int,
    seasonState: WatchedState,
    contextMenuSeasonIndex: MutableState<Int?>,
    focusSeasonIndex: MutableState<Int?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    // Only a fully Watched season toggles to unwatched. Any other state marks the whole season
    // watched.
    onToggleSeasonWatched(seasonNumber, seasonState != WatchedState.Watched)
    closeSeasonContextMenu(contextMenuSeasonIndex, focusSeasonIndex, menuInputState)
}

@Composable
private fun SeasonContextMenu(
    seasonName: String,
    seasonNumber: Int,
    watchedState: WatchedState,
    inputState: TvContextMenuInputState,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit,
) {
    ForgeTvContextMenu(
        title = stringResource(R.string.cs_season_actions).uppercase(),
        subtitle = seasonName,
        selectedIndex = seasonNumber,
        menuState = inputState,
        onDismiss = onDismiss,
        actions = listOf(
            ForgeTvContextMenuAction(
                label = stringResource(
                    if (watchedState == WatchedState.Watched) R.string.cs_mark_season_unwatched
                    else R.string.cs_mark_season_watched
                ),
                onClick = onToggleWatched,
                icon = { ForgeTvEyeIcon(watchedState == WatchedState.Unwatched, forgeTvColor(watchedState)) },
            )
        ),
        1,
    )
}
