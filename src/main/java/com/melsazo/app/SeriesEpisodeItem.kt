/*
 * Renders one episode as a TvButton inside a lazy list item and wires its focus, key and click
 * handling. The row whose id matches the focused id, or else the target episode, attaches the
 * shared episode focus requester. Gaining focus stores the id in shared state and selects the
 * episode. Left moves focus to the season column, and Right moves it to the play control when the
 * episode can play. A click selects the episode and starts playback with both lists' scroll
 * positions.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Composes one episode row of the series details episode list.
 **/
class SeriesEpisodeItem(
    private val items: List<SeriesEpisode>,
    private val episodeTarget: SeriesEpisode?,
    private val episodeFocus: FocusRequester,
    private val focusedEpisodeIdState: MutableState<SeriesEpisodeId?>,
    private val selectEpisode: (SeriesEpisode) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val canPlay: (SeriesEpisode) -> Boolean,
    private val screen: SeriesDetailsScreen?,
    private val play: (SeriesDetailsScreen?, Int, Int) -> Unit,
    private val seasonList: LazyListState,
    private val episodeList: LazyListState,
    private val seasonFocus: FocusRequester,
    private val playFocus: FocusRequester,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index comes from the lazy list, so items must be the same list that sized it, or this
        // throws.
        val episode = items[index]
        // The focused episode wins; otherwise the target episode gets the focus requester.
        val selectedEpisodeId = focusedEpisodeIdState.value ?: episodeTarget?.id
        val isEpisodeSelected = episode.id == selectedEpisodeId
        // An episode number of 3 gives "E3 · " before the title; a null number leaves the title
        // alone.
        val episodePrefix = episode.episodeNumber?.let { "E$it · " }.orEmpty()
        val episodeModifier = Modifier.then(
            when {
                isEpisodeSelected -> Modifier.focusRequester(episodeFocus)
                else -> Modifier
            },
        )
        // Only gaining focus acts; losing focus keeps the stored id, so this row stays the
        // selected one until another row gains focus.
        val onEpisodeFocusChanged = remember(focusedEpisodeIdState, episode, selectEpisode) {
            { state: FocusState ->
                if (state.isFocused) {
                    focusedEpisodeIdState.value = episode.id
                    selectEpisode(episode)
                }
            }
        }
        val onEpisodeKeyEvent = remember(coroutineScope, canPlay, episode, selectEpisode) {
            { event: KeyEvent ->
                if (event.type != KeyEventType.KeyDown) {
                    false
                } else {
                    when (event.key) {
                        Key.DirectionLeft -> {
                            seasonFocus.requestFocus()
                            true
                        }
                        Key.DirectionRight -> if (canPlay(episode)) {
                            selectEpisode(episode)
                            // The play focus request runs in a launched coroutine after the
                            // episode is selected, not inside this handler.
                            coroutineScope.launch { playFocus.requestFocus() }
                            true
                        } else {
                            // Returning false lets Right fall through to normal focus movement
                            // when the episode cannot play.
                            false
                        }
                        else -> false
                    }
                }
            }
        }
        val onEpisodeClick = remember(selectEpisode, episode, screen, play, seasonList, episodeList) {
            {
                selectEpisode(episode)
                // With the season list scrolled to item 2 and the episode list to item 5, this
                // calls play(screen, 2, 5).
                play(screen, seasonList.firstVisibleItemIndex, episodeList.firstVisibleItemIndex)
            }
        }
        TvButton(
            text = episodePrefix + episode.title,
            modifier = episodeModifier
                .onFocusChanged(onEpisodeFocusChanged)
                .onPreviewKeyEvent(onEpisodeKeyEvent),
            onClick = onEpisodeClick,
        )
    }
}
