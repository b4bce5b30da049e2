/*
 * Plays one episode, but only if selecting it by id returns an episode. The start point comes from
 * SeriesEpisodePlaybackProgressPolicy, fed the stored progress for that id. That progress is null
 * when the map has no entry. A SeriesDetailsSnapshot of both lists' first visible index and
 * offset, plus the selected id, is passed to play alongside.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackProgressPolicy
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen

internal class PlayEpisodeAction(
    private val selectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    private val episode: SeriesEpisode,
    private val screen: SeriesDetailsScreen,
    private val play: (
        SeriesEpisode,
        SeriesEpisodePlaybackStart,
        SeriesDetailsSnapshot,
    ) -> Unit,
    private val seasonList: LazyListState,
    private val episodeList: LazyListState,
) : () -> Unit {

    override fun invoke() {
        // The episode returned by selectEpisode, not the constructor's episode, is the one that
        // gets played and recorded in the snapshot.
        val selectedEpisode = selectEpisode(episode.id)
        if (selectedEpisode != null) {
            play(
                selectedEpisode,
                SeriesEpisodePlaybackProgressPolicy.start(
                    (screen as SeriesDetailsScreen.Loaded).playbackProgressByEpisodeId[
                        selectedEpisode.id
                    ],
                ),
                SeriesDetailsSnapshot(
                    seasonListFirstVisibleItemIndex = seasonList.firstVisibleItemIndex,
                    seasonListFirstVisibleItemScrollOffset =
                        seasonList.firstVisibleItemScrollOffset,
                    episodeListFirstVisibleItemIndex = episodeList.firstVisibleItemIndex,
                    episodeListFirstVisibleItemScrollOffset =
                        episodeList.firstVisibleItemScrollOffset,
                    selectedEpisodeId = selectedEpisode.id,
                ),
            )
        }
    }
}
