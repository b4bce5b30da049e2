/*
 * Focus-change callback for one episode row. When the row gains focus, it marks the episodes area
 * as focused and asks selectEpisode to select this episode's id.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

private class EpisodeFocusHandler(
    private val screen: SeriesDetailsScreen.Loaded,
    private val episode: SeriesEpisode,
    private val selectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    private val focusDelegate: MutableState<CinematicSeriesFocus>,
) : Function1<FocusState, Unit> {
    override fun invoke(it: FocusState) {
        if (it.isFocused) {
            focusDelegate.value = CinematicSeriesFocus.Episodes
            // The call is made only when there is no selection or a different episode is selected,
            // and the episode it returns is ignored.
            if (screen.selectedEpisodeId == null || screen.selectedEpisodeId != episode.id) selectEpisode(episode.id)
        }
    }
}
