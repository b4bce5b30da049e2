/*
 * Focus callback for an episode's eye button. When the button gains focus, it records the episode
 * id and the Eye kind in the shared focus states and then selects that episode.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

private class SeriesEpisodeEyeFocusListener(
    private val episode: SeriesEpisode,
    private val selectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    private val focusedEpisodeId: MutableState<SeriesEpisodeId>,
    private val focusedEpisodeKind: MutableState<SeriesEpisodeFocusKind>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus changes nothing, so the states keep the last focused node.
        if (focusState.isFocused) {
            focusedEpisodeId.value = episode.id
            focusedEpisodeKind.value = SeriesEpisodeFocusKind.Eye
            selectEpisode(episode.id)
        }
    }
}
