/*
 * Opens an episode for playback using the id and title of a loaded series details screen. It keeps
 * a shared Compose state updated with each playback screen the presenter produces. The connection,
 * start option and any stored progress for the episode are passed through unchanged.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPlaybackPresenter
import com.melsazo.app.shared.presentation.series.SeriesPlaybackScreen
import kotlinx.coroutines.CoroutineScope

internal class SeriesPlaybackOpener(
    private val presenter: SeriesPlaybackPresenter,
    private val connection: String,
    private val loadedDetails: SeriesDetailsScreen.Loaded,
    private val episode: SeriesEpisode,
    private val start: SeriesEpisodePlaybackStart,
    private val seriesPlaybackScreen: MutableState<SeriesPlaybackScreen>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The returned screen is assigned last, so it replaces whichever intermediate screen the
        // callback published most recently.
        seriesPlaybackScreen.value =
            presenter.open(
                connection,
                loadedDetails.details.seriesId,
                loadedDetails.details.title,
                episode,
                start,
                loadedDetails.playbackProgressByEpisodeId[episode.id],
                // Intermediate screens are published while the episode opens.
                { seriesPlaybackScreen.value = it },
            )
    }
}
