/*
 * Activation action for one episode row. A playable episode starts through playEpisode, which
 * receives the season list, the episode list and the selection callbacks. An episode that is not
 * playable opens the context menu instead.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesSeason
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

/**
 * The playable flag is fixed when the action is built, so it reflects the episode's state at that
 * time rather than at activation.
 */
private class EpisodeActivateAction(
    private val playable: Boolean,
    private val screen: SeriesDetailsScreen.Loaded,
    private val episode: SeriesEpisode,
    private val openMenu: (TvContextMenuInputState) -> Unit,
    private val seasons: List<SeriesSeason>,
    private val canPlay: (SeriesEpisode) -> Boolean,
    private val seasonIndex: Int,
    private val selectSeason: (Int) -> Unit,
    private val selectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    private val play: (SeriesEpisode, SeriesEpisodePlaybackStart, SeriesDetailsSnapshot) -> Unit,
    private val seasonList: LazyListState,
    private val episodeList: LazyListState,
) : Function0<Unit> {
    override fun invoke() {
        if (playable) {
            // The start point comes from cinematicEpisodeResume. A non-null position becomes
            // Resume(position), and null falls back to Beginning, so an episode with no saved
            // position plays from its start.
            playEpisode(
                seasons = seasons,
                canPlay = canPlay,
                seasonIndex = seasonIndex,
                selectSeason = selectSeason,
                selectEpisode = selectEpisode,
                play = play,
                seasonList = seasonList,
                episodeList = episodeList,
                episode = episode,
                start = cinematicEpisodeResume(screen, episode)?.let { position ->
                    SeriesEpisodePlaybackStart.Resume(
                        position,
                    )
                } ?: SeriesEpisodePlaybackStart.Beginning,
            )
        } else {
            // An episode that is not playable never reaches playEpisode; the menu is opened with
            // the Armed input state instead.
            openMenu(TvContextMenuInputState.Armed)
        }
    }
}
