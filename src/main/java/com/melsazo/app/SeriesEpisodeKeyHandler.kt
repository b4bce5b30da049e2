/*
 * Handles D-pad presses on the eye button of the episode at index. It turns the key into a
 * direction and asks seriesEpisodeFocusDestination where focus should go from this Eye node. An
 * episode target goes to requestEpisodeFocus together with the shared focus states, the list state
 * and both episode requesters. A CurrentSeason target launches a coroutine in scope that requests
 * seasonFocus. Keys that are not D-pad keys are left unhandled.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Moves D-pad focus away from an episode's eye button.
private class SeriesEpisodeKeyHandler(
    private val index: Int,
    private val episodes: List<SeriesEpisode>,
    private val scope: CoroutineScope,
    private val selectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    private val focusedEpisodeId: MutableState<SeriesEpisodeId>,
    private val focusedEpisodeKind: MutableState<SeriesEpisodeFocusKind>,
    private val episodeList: LazyListState,
    private val episodeFocus: FocusRequester,
    private val episodeEyeFocus: FocusRequester,
    private val seasonFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return event.handleKey()
    }

    private fun KeyEvent.handleKey(): Boolean {
        val direction =
            when {
                // Directions are checked in the order left, up, down, right, and any other key
                // returns false so that other handlers can still receive it.
                isSeriesDpad(android.view.KeyEvent.KEYCODE_DPAD_LEFT) -> SeriesEpisodeFocusDirection.Left
                isSeriesDpad(android.view.KeyEvent.KEYCODE_DPAD_UP) -> SeriesEpisodeFocusDirection.Up
                isSeriesDpad(android.view.KeyEvent.KEYCODE_DPAD_DOWN) -> SeriesEpisodeFocusDirection.Down
                isSeriesDpad(android.view.KeyEvent.KEYCODE_DPAD_RIGHT) -> SeriesEpisodeFocusDirection.Right
                else -> return false
            }
        // The destination's node index is turned back into an episode id through episodes, so the
        // index must lie inside that list.
        when (
            val destination =
                seriesEpisodeFocusDestination(
                    current = SeriesEpisodeFocusNode(index = index, kind = SeriesEpisodeFocusKind.Eye),
                    direction = direction,
                    episodeCount = episodes.size,
                )
        ) {
            // A null destination still returns true, which consumes the press so default focus
            // search does not move focus off the eye button.
            null -> return true
            is SeriesEpisodeFocusDestination.Episode ->
                requestEpisodeFocus(
                    selectEpisode = selectEpisode,
                    scope = scope,
                    focusedEpisodeId = focusedEpisodeId,
                    focusedEpisodeKind = focusedEpisodeKind,
                    episodes = episodes,
                    episodeList = episodeList,
                    episodeFocus = episodeFocus,
                    episodeEyeFocus = episodeEyeFocus,
                    episodeId = episodes[destination.node.index].id,
                    kind = destination.node.kind,
                )
            // The request runs in a coroutine launched in scope, and the press is consumed without
            // waiting for it to finish.
            SeriesEpisodeFocusDestination.CurrentSeason -> scope.launch { requestAfterFrame(seasonFocus) }
        }
        // Every D-pad press reaching this point is consumed, whatever the destination was.
        return true
    }
}
