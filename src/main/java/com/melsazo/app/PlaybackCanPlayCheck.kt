/*
 * Wraps the playback presenter's canPlay query as a plain predicate over episodes.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter

internal class PlaybackCanPlayCheck(
    private val presenter: SeriesPlaybackPresenter,
) : (SeriesEpisode) -> Boolean {
    override fun invoke(episode: SeriesEpisode): Boolean = presenter.canPlay(episode)
}
