/*
 * Turns an episode watched callback into a local write, but only while the series details screen
 * is Loaded. It captures that Loaded snapshot and passes it, with both presenters and both screen
 * states, to a SeriesEpisodeWatchedWrite run through writeLocalState. The write therefore has
 * access to both the series list and the details screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.presentation.series.SeriesDetailsPresenter
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import com.melsazo.app.shared.presentation.series.SeriesPresenter
import com.melsazo.app.shared.presentation.series.SeriesScreen
import kotlinx.coroutines.CoroutineScope

internal class SeriesEpisodeWatchedHandler(
    private val seriesDetailsScreen: MutableState<SeriesDetailsScreen>,
    private val seriesPresenter: SeriesPresenter,
    private val seriesDetailsPresenter: SeriesDetailsPresenter,
    private val seriesScreen: MutableState<SeriesScreen>,
    private val scope: CoroutineScope,
    private val localWriteFailureSequence: MutableIntState,
) : (SeriesEpisodeId, Boolean) -> Unit {
    override operator fun invoke(episodeId: SeriesEpisodeId, watched: Boolean) {
        // Only act when the details screen has finished loading
        val details = seriesDetailsScreen.value as? SeriesDetailsScreen.Loaded ?: return
        // The details value is read once here, so the write gets the screen as it was at the call,
        // not as it may be when the coroutine runs. When the screen is not Loaded, nothing reaches
        // writeLocalState.
        writeLocalState(
            scope = scope,
            localWriteFailureSequence = localWriteFailureSequence,
            action = SeriesEpisodeWatchedWrite(
                seriesPresenter = seriesPresenter,
                details = details,
                episodeId = episodeId,
                watched = watched,
                seriesDetailsPresenter = seriesDetailsPresenter,
                seriesScreen = seriesScreen,
                seriesDetailsScreen = seriesDetailsScreen,
            ),
        )
    }
}
