/*
 * Builds one season chip of a lazy list. The class holds the shared data, callbacks and
 * MutableState holders, and its composable invoke runs once per index in a LazyItemScope. Each
 * call works out whether the season is selected and what its progress is, stacks focus requester,
 * focus-change, Up, Down and long-press modifiers in that order, and passes them to
 * CinematicSeasonChip. Callbacks sit in remember, so they are rebuilt only when their keys change.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.res.stringResource

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class SeasonListItemContent(
    private val seasons: List<SeriesSeason>,
    private val selectedSeason: SeriesSeason?,
    private val selectSeason: (SeriesSeason) -> Unit,
    private val seasonProgress: Map<Int, CinematicSeasonProgress>,
    private val seasonFocus: FocusRequester,
    private val screen: SeriesDetailsScreen.Loaded,
    private val scope: CoroutineScope,
    private val firstAction: FocusRequester,
    private val episodes: List<SeriesEpisode>,
    private val episodeList: LazyListState,
    private val menuInput: MutableState<Long>,
    private val menuSeason: MutableState<SeriesSeason?>,
    private val focus: MutableState<DetailsFocus>,
    private val focusJob: MutableState<Job?>,
    private val episodeFocus: FocusRequester,
    private val episodeTarget: MutableState<SeriesEpisodeId?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val season = seasons[index]
        // Seasons are matched by seasonNumber, not by object identity, and when no season is
        // selected every chip is inactive.
        val active = selectedSeason != null && season.seasonNumber == selectedSeason.seasonNumber
        val openMenu = remember(season) {
            openSeasonMenu(season, menuInput, menuSeason)
        }
        val openSeason = remember(selectSeason, season) {
            selectSeasonAction(selectSeason, season)
        }
        val label = cinematicSeasonLabel(season.seasonNumber, season.displayName)
        // A season missing from the progress map is shown as Empty with zero counts.
        val status = seasonProgress[season.seasonNumber]
            ?: CinematicSeasonProgress(0, 0, CinematicSeasonStatus.Empty)
        // Only the active chip carries seasonFocus, so a request on seasonFocus reaches the
        // selected season.
        val focusModifier = Modifier.then(
            if (active) Modifier.focusRequester(seasonFocus) else Modifier
        )
        // openSeason is also a key, so a new selectSeason callback reaches the focus handler.
        val focusHandler = remember(screen, season, openSeason) {
            seasonFocusChange(screen, season, openSeason, focus)
        }
        val directionModifier = focusModifier.onFocusChanged(focusHandler)
        val onUp = remember(scope, firstAction) {
            firstSeasonFocusAction(scope, focusJob, firstAction)
        }
        // Up is always handled (enabled is true) and runs the action built from firstAction and
        // focusJob.
        val upModifier = directionModifier.onDetailsDirection(Key.DirectionUp, true, onUp)
        // The keys include selectedSeason and the episode list, so Down acts on the current
        // season's episodes after a change.
        val onDown = remember(scope, episodes, episodeList, screen, selectedSeason) {
            episodeFocusAction(
                scope,
                focusJob,
                screen,
                selectedSeason,
                episodes,
                episodeList,
                episodeFocus,
                episodeTarget,
            )
        }
        // Down is only handled on the selected chip when it has episodes. For example, an
        // unselected chip or an empty episode list passes false.
        val canDown = active && episodes.isNotEmpty()
        val directionModifierDown = upModifier.onDetailsDirection(Key.DirectionDown, canDown, onDown)
        val clickable = stringResource(R.string.cin_details_season_actions)
        val pressModifier = directionModifierDown.detailsLongPress(clickable, openSeason, openMenu)
        CinematicSeasonChip(season.seasonNumber, label, status, active, openSeason, pressModifier)
    }
}
