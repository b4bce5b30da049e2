/*
 * Draws one episode row of a lazy list. It reads the episode at the given index, works out its
 * watched state, resume position and selected flag, and decides whether the row or its eye target
 * holds focus. It then passes these values, with remembered action and focus-callback objects, to
 * SeriesEpisodeRow. The focus callbacks write focusedEpisodeId and focusedEpisodeKind, and this
 * method reads them on the next composition, so a focus requester is attached only to the episode
 * and target marked as focused.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type taking a LazyItemScope and an index, so an instance can
 * be passed wherever item content of that type is expected.
 */
class SeriesEpisodeItem(
    private val items: List<SeriesEpisode>,
    private val screen: SeriesDetailsScreen.Loaded,
    private val selectedEpisode: SeriesEpisode?,
    private val selectEpisode: (SeriesEpisode) -> Unit,
    private val toggleEpisodeWatched: (SeriesEpisode, WatchedState) -> Unit,
    private val episodeFocus: FocusRequester,
    private val focusedEpisodeId: MutableState<SeriesEpisodeId?>,
    private val focusedEpisodeKind: MutableState<SeriesEpisodeFocusKind>,
    private val scope: CoroutineScope,
    private val episodes: List<SeriesEpisode>,
    private val episodeList: LazyListState,
    private val episodeEyeFocus: FocusRequester,
    private val play: (SeriesEpisode, LazyListState?, FocusRequester?) -> Unit,
    private val seasonList: LazyListState?,
    private val seasonFocus: FocusRequester?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items; the key-preview objects get the separate episodes
        // list, so both lists need the same order for the index to match.
        val episode = items[index]
        // An episode with no entry in the map counts as Unwatched.
        val watchedState = screen.episodeWatchedStates[episode.id] ?: WatchedState.Unwatched
        // With no focused episode recorded, the selected episode stands in. For example, with
        // focusedEpisodeId null, selectedEpisode id 5 and kind Row, episode 5's row is treated as
        // focused.
        val focusedEpisode = focusedEpisodeId.value ?: selectedEpisode?.id
        // focused and eyeFocused can never both be true, since the kind holds a single value.
        val focused = focusedEpisode == episode.id &&
            focusedEpisodeKind.value == SeriesEpisodeFocusKind.Row
        val eyeFocused = focusedEpisode == episode.id &&
            focusedEpisodeKind.value == SeriesEpisodeFocusKind.Eye
        // Watched episodes get no resume position; the others pass their stored progress, possibly
        // null, to the policy.
        val resumeMs = if (watchedState != WatchedState.Watched) {
            SeriesEpisodePlaybackProgressPolicy.resumePosition(screen.playbackProgressByEpisodeId[episode.id])
        } else {
            null
        }
        // This compares against screen.selectedEpisodeId, while the focus fallback above uses the
        // selectedEpisode parameter, so the two can differ.
        val selected = screen.selectedEpisodeId == episode.id
        // Only selectEpisode and episode are keys, so the action keeps the screen, play and list
        // states it first captured until one of them changes.
        val onSelect = remember(selectEpisode, episode) {
            SeriesEpisodeSelectAction(
                selectEpisode,
                episode,
                screen,
                play,
                seasonList,
                episodeList,
            )
        }
        // watchedState is a key, so the action is rebuilt after a toggle and holds the current
        // state.
        val onToggleWatched = remember(toggleEpisodeWatched, episode, watchedState) {
            SeriesEpisodeWatchToggleAction(
                toggleEpisodeWatched,
                episode,
                watchedState,
            )
        }
        // Only the row that is marked focused attaches episodeFocus, so a request on that
        // requester lands on this row; other rows get a plain Modifier.
        SeriesEpisodeRow(
            episode = episode,
            resumeMs = resumeMs,
            watchedState = watchedState,
            selected = selected,
            onSelect = onSelect,
            onToggleWatched = onToggleWatched,
            modifier = Modifier
                .then(if (focused) Modifier.focusRequester(episodeFocus) else Modifier)
                .focusProperties(remember { SeriesEpisodeEyeFocusProperties(episodeEyeFocus) })
                .onFocusChanged(
                    remember(
                        focusedEpisodeId,
                        episode,
                        focusedEpisodeKind,
                        selectEpisode,
                    ) {
                        SeriesEpisodeFocusChange(
                            episode,
                            selectEpisode,
                            focusedEpisodeId,
                            focusedEpisodeKind,
                        )
                    },
                )
                .onPreviewKeyEvent(
                    remember(focusedEpisodeId, focusedEpisodeKind, selectEpisode, scope, episodes, episodeList, episode, index) {
                        SeriesEpisodeKeyPreview(
                            episode,
                            index,
                            scope,
                            selectEpisode,
                            focusedEpisodeId,
                            focusedEpisodeKind,
                            episodes,
                            episodeList,
                            episodeFocus,
                            episodeEyeFocus,
                            seasonFocus,
                        )
                    },
                ),
            eyeModifier = Modifier
                .then(if (eyeFocused) Modifier.focusRequester(episodeEyeFocus) else Modifier)
                .focusProperties(remember { SeriesEpisodeRowFocusProperties(episodeFocus) })
                .onFocusChanged(
                    remember(
                        focusedEpisodeId,
                        episode,
                        focusedEpisodeKind,
                        selectEpisode,
                    ) {
                        SeriesEpisodeEyeFocusChange(
                            episode,
                            selectEpisode,
                            focusedEpisodeId,
                            focusedEpisodeKind,
                        )
                    },
                )
                .onPreviewKeyEvent(
                    remember(index, episodes, focusedEpisodeId, focusedEpisodeKind, selectEpisode, scope, episodeList) {
                        SeriesEpisodeEyeKeyPreview(
                            index,
                            episodes,
                            scope,
                            selectEpisode,
                            focusedEpisodeId,
                            focusedEpisodeKind,
                            episodeList,
                            episodeFocus,
                            episodeEyeFocus,
                            seasonFocus,
                        )
                    },
                ),
        )
    }
}
