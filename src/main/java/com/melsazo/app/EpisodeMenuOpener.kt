/*
 * Menu-open callback bound to one episode. It writes the given input state and this episode's id
 * into two shared states, so the menu records both how it was opened and which episode it targets.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

private class EpisodeMenuOpener(
    private val episode: SeriesEpisode,
    private val menuInputDelegate: MutableState<TvContextMenuInputState>,
    private val menuEpisodeDelegate: MutableState<SeriesEpisodeId?>,
) : Function1<TvContextMenuInputState, Unit> {
    override fun invoke(it: TvContextMenuInputState) {
        menuInputDelegate.value = it
        menuEpisodeDelegate.value = episode.id
    }
}
