/*
 * Starts episode playback with one suspend call that asks the presenter to open the episode using
 * the connection, series id and title, start point and saved progress. The call writes the
 * resulting screen into Compose state, and a callback keeps that state current with later screens.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen

/** Opens an episode in the series player and keeps the playback screen state updated. */
private class OpenSeriesEpisode(
    private val seriesPlaybackPresenter: SeriesPlaybackPresenter,
    private val connection: String,
    private val loadedDetails: SeriesDetailsScreen.Loaded,
    private val episode: SeriesEpisode,
    private val start: SeriesEpisodePlaybackStart,
    private val seriesPlaybackScreenState: MutableState<SeriesPlaybackScreen>,
) {
    suspend operator fun invoke() {
        // If the callback fires before open returns, the returned screen overwrites what it wrote.
        // The progress lookup by episode id yields null when no entry exists.
        seriesPlaybackScreenState.value = seriesPlaybackPresenter.open(
            connection,
            loadedDetails.details.seriesId,
            loadedDetails.details.title,
            episode,
            start,
            loadedDetails.playbackProgressByEpisodeId[episode.id],
            { screen -> seriesPlaybackScreenState.value = screen },
        )
    }
}
