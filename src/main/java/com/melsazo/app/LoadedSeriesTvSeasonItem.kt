/*
 * Renders one season chip in a TV series-details season list, and the list calls it once for each
 * lazy-list index. The constructor holds the season list, the loaded screen state, the focus
 * requesters and the shared context state, so each call looks up the season at its index and
 * checks whether it matches the screen's selected season number. When focus lands on a chip, that
 * chip's season is selected. Focus movement rules and key handling are passed to helpers that
 * receive the episodes and focus requesters.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.res.stringResource

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

import kotlinx.coroutines.CoroutineScope

internal class LoadedSeriesTvSeasonItem(
    private val items: List<SeriesSeason>,
    private val screen: SeriesDetailsScreen.Loaded,
    private val selectSeason: (SeriesSeason) -> Unit,
    private val seasonFocus: FocusRequester,
    private val selectedEpisode: SeriesEpisode?,
    private val episodes: List<SeriesEpisode>,
    private val scope: CoroutineScope,
    private val contextInputState: MutableState<Any?>,
    private val contextSeasonNumber: MutableState<Any?>,
    private val actionFocus: FocusRequester,
    private val backFocus: FocusRequester,
    private val episodeFocus: FocusRequester,
) {
    @Suppress("LongMethod")
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the list lookup throws.
        val season = items[index]
        val seasonNumber = season.seasonNumber
        // Selection compares season numbers, so two seasons sharing a number would both show as
        // selected.
        val isSelected = screen.selectedSeasonNumber == seasonNumber
        // A season with no entry in the map counts as Unwatched, which gives it no colour further
        // down.
        val watchedState =
            screen.seasonWatchedStates[season.seasonNumber]
                ?: com.melsazo.app.shared.preferences.vod.WatchedState.Unwatched
        ForgeTvCategoryChip(
            "${season.displayName} (${season.episodeCount})",
            isSelected,
            { selectSeason(season) },
            Modifier
                .then(if (isSelected) Modifier.focusRequester(seasonFocus) else Modifier)
                .focusProperties {
                    episodeFocusProperties(
                        selectedEpisode = selectedEpisode,
                        actionFocus = actionFocus,
                        backFocus = backFocus,
                        episodes = episodes,
                        episodeFocus = episodeFocus,
                    )
                }.onFocusChanged {
                    if (it.isFocused) {
                        // This check keeps focus that returns to the already-selected chip from
                        // selecting its season again.
                        if (!isSelected) {
                            selectSeason(season)
                        }
                    }
                }.onPreviewKeyEvent { event: KeyEvent ->
                    episodeKeyAction(
                        episodes = episodes,
                        scope = scope,
                        episodeFocus = episodeFocus,
                    )(event)
                },
            // Unwatched seasons get no watched-state colour
            watchedState.takeUnless { it == com.melsazo.app.shared.preferences.vod.WatchedState.Unwatched }?.let { forgeTvColor(it) },
            stringResource(R.string.cs_season_actions),
            seasonContextAction(season, contextInputState, contextSeasonNumber),
        )
    }
}
