/*
 * Finds the target's position in episodes by equality with indexOf, then passes that index to
 * focusEpisode together with the list state, focus requester and target-id holder.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId

internal suspend fun focusEpisodeItem(
    episodes: List<SeriesEpisode>,
    episodeList: LazyListState,
    episodeFocus: FocusRequester,
    episodeTarget: MutableState<SeriesEpisodeId?>,
    target: SeriesEpisode,
) {
    focusEpisode(episodes, episodeList, episodeFocus, episodeTarget, episodes.indexOf(target))
}
