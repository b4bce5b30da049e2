/*
 * Renders one season of a lazy season list as a CategoryButton labelled with its name and episode
 * count. A season counts as selected when its number equals the Loaded screen's
 * selectedSeasonNumber. Only the selected button carries seasonFocus, so a request on that
 * requester lands on the selected season. The focus, key and click handlers come from
 * seasonFocusListener, episodeKeyListener and seasonClickAction. Each handler is remembered
 * against its inputs, so recomposition reuses it until those inputs change.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import kotlinx.coroutines.CoroutineScope

class SeasonItem(
    private val items: List<SeriesSeason>,
    private val screen: SeriesDetailsScreen,
    private val seasonFocus: FocusRequester,
    private val selectSeason: (SeriesSeason) -> Unit,
    private val episodes: List<SeriesEpisode>,
    private val scope: CoroutineScope,
    private val episodeFocus: FocusRequester,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val season = items[index]
        val seasonNumber = season.seasonNumber
        // A null selectedSeasonNumber means no season is selected, so every item gets false. The
        // cast throws if the screen is not Loaded.
        val selected = (screen as SeriesDetailsScreen.Loaded)
            .selectedSeasonNumber
            ?.let { selectedNumber ->
                seasonNumber == selectedNumber
            }
            ?: false
        // For example, displayName "Season 1" with episodeCount 10 gives "Season 1 (10)".
        val label = season.displayName + " (" + season.episodeCount + ")"
        val focusModifier = if (selected) {
            Modifier.focusRequester(seasonFocus)
        } else {
            Modifier
        }
        val focusAction = remember(selected, selectSeason, season) {
            seasonFocusListener(
                selected,
                selectSeason,
                season,
            )
        }
        // Rebuilt only when episodes or scope change; episodeFocus is captured from the build that
        // ran.
        val keyAction = remember(episodes, scope) {
            episodeKeyListener(episodes, scope, episodeFocus)
        }
        val clickAction = remember(selectSeason, season) {
            seasonClickAction(selectSeason, season)
        }

        CategoryButton(
            label = label,
            selected = selected,
            modifier = focusModifier
                .onFocusChanged(focusAction)
                .onPreviewKeyEvent(keyAction),
            onClick = clickAction,
        )
    }
}
