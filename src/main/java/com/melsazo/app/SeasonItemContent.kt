/*
 * Draws the season at one index of a lazy list as a ForgeTvCategoryChip and wires its focus and
 * key handling through remembered helper objects. The chip of the selected season carries
 * seasonFocus, so code holding that requester can move focus back to it. EpisodeFocusLinks
 * supplies focus properties, SeasonFocusChange receives focus changes, and EpisodePreviewKey sees
 * key events before the chip. SeasonChipAction gets the shared context states for the actions
 * menu.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

import kotlinx.coroutines.CoroutineScope

private class SeasonItemContent(
    private val items: List<SeriesSeason>,
    private val screen: SeriesDetailsScreen.Loaded,
    private val selectSeason: (SeriesSeason) -> Unit,
    private val seasonFocus: FocusRequester,
    private val selectedEpisode: SeriesEpisode?,
    private val episodes: List<SeriesEpisode>,
    private val scope: CoroutineScope,
    private val contextInputState: MutableState<FocusInputState?>,
    private val contextSeasonNumber: MutableState<Int?>,
    private val actionFocus: FocusRequester,
    private val backFocus: FocusRequester,
    private val episodeFocus: FocusRequester,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val season = items[index]
        val selectedSeason = screen.selectedSeasonNumber
        // A null selection marks no chip as current, so seasonFocus is then attached to none of
        // them.
        val isCurrentSeason = selectedSeason != null && season.seasonNumber == selectedSeason
        // Seasons missing from the map count as Unwatched, which shows no indicator colour on the
        // chip.
        val watchedState = screen.seasonWatchedStates[season.seasonNumber] ?: WatchedState.Unwatched
        // For example, displayName "Season 2" with an episodeCount of 10 gives the label "Season 2
        // (10)".
        val seasonSelected = season.displayName + " (" + season.episodeCount + ")"
        // Keyed on selectSeason and season, so the click lambda is rebuilt only when one of them
        // changes.
        val toggleSeason = remember(selectSeason, season) { { selectSeason(season) } }
        // Only the current season's chip takes seasonFocus, so requesting it focuses the selected
        // season rather than whichever chip happens to come first.
        val modifier =
            androidx.compose.ui.Modifier
                .then(if (isCurrentSeason) Modifier.focusRequester(seasonFocus) else androidx.compose.ui.Modifier)
                .focusProperties(
                    remember(selectedEpisode, episodes) {
                        // Rebuilt only when selectedEpisode or episodes changes, and is otherwise
                        // reused across recompositions.
                        EpisodeFocusLinks(
                            selectedEpisode = selectedEpisode,
                            actionFocus = actionFocus,
                            backFocus = backFocus,
                            episodes = episodes,
                            episodeFocus = episodeFocus,
                        )
                    },
                )
                .onFocusChanged(
                    remember(isCurrentSeason, selectSeason, season) {
                        // isCurrentSeason is a key, so after the selection changes the handler is
                        // rebuilt with the new value.
                        SeasonFocusChange(
                            isCurrentSeason = isCurrentSeason,
                            selectSeason = selectSeason,
                            season = season,
                        )
                    },
                )
                .onPreviewKeyEvent(
                    remember(episodes, scope) {
                        // Preview handlers run before the chip's own key handling, so this object
                        // can consume D-pad presses before the chip reacts to them.
                        EpisodePreviewKey(
                            episodes = episodes,
                            scope = scope,
                            episodeFocus = episodeFocus,
                        )
                    },
                )
        // watchedIndicatorColor is null for Unwatched, and every other state passes its
        // forgeTvColor to the chip.
        ForgeTvCategoryChip(
            label = seasonSelected,
            selected = isCurrentSeason,
            onClick = toggleSeason,
            modifier = modifier,
            watchedIndicatorColor = watchedState.takeIf { value -> value != WatchedState.Unwatched }?.forgeTvColor(),
            actionsMenuContentDescription = "Season actions",
            onActionsRequested =
                remember(contextInputState, contextSeasonNumber, season) {
                    // Remembered per season together with both context states, so each chip's menu
                    // action refers to its own season.
                    SeasonChipAction(
                        season = season,
                        contextInputState = contextInputState,
                        contextSeasonNumber = contextSeasonNumber,
                    )
                },
        )
    }
}
