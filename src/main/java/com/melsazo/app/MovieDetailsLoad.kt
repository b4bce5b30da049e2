/*
 * Loads the details for one movie as a suspending block that takes a CoroutineScope. It asks the
 * details presenter to open the movie under the loaded screen's connection id, then publishes the
 * screen only when its request number still equals the shared generation counter.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsPresenter
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import kotlinx.coroutines.CoroutineScope

internal class MovieDetailsLoad(
    private val movieDetailsPresenter: VodMovieDetailsPresenter,
    private val loaded: MoviesScreen.Loaded,
    private val movie: VodMovie,
    private val request: Int,
    private val movieDetailsGeneration: MutableIntState,
    private val movieDetailsScreen: MutableState<VodMovieDetailsScreen?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When open returns null, nothing is written and the previous details screen stays.
        val screen = movieDetailsPresenter.open(loaded.connectionId, movie)
        // Only publish the result if no newer details request has started meanwhile.
        if (request == movieDetailsGeneration.intValue && screen != null) {
            // For example, a load built with request 3 publishes nothing if the generation has
            // meanwhile moved to 4.
            movieDetailsScreen.value = screen
        }
    }
}
