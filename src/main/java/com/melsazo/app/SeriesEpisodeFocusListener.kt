/*
 * Reacts to focus changes on one episode row: when the row gains focus, it stores that episode's
 * id as the focused one and passes the id to selectEpisode.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

internal class SeriesEpisodeFocusListener(
    private val episode: SeriesEpisode,
    private val selectEpisode: (SeriesEpisodeId?) -> SeriesEpisode?,
    private val focusedEpisodeId: MutableState<SeriesEpisodeId>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Losing focus does nothing, so the stored id keeps the last focused episode, and the
        // value returned by selectEpisode is discarded.
        if (state.isFocused) {
            focusedEpisodeId.value = episode.id
            selectEpisode(episode.id)
        }
    }
}
