/*
 * Updates the movies screen's shared focus tracking when a grid cell gains focus, pointing the
 * zone, the focused id, the index and the target id at this movie.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId

internal class MovieFocusChangedHandler(
    private val movie: VodMovie,
    private val index: Int,
    private val focusZone: MutableState<MoviesFocusZone>,
    private val focusedMovieId: MutableState<VodMovieId?>,
    private val focusedMovieIndex: MutableState<Int?>,
    private val movieFocusTargetId: MutableState<VodMovieId?>,
    private val pendingMovieFocusId: MutableState<VodMovieId?>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        // Losing focus changes nothing, so the last focused movie stays recorded after focus
        // leaves the grid.
        if (it.isFocused) {
            focusZone.value = MoviesFocusZone.Movies
            focusedMovieId.value = movie.id
            focusedMovieIndex.value = index
            movieFocusTargetId.value = movie.id
            // pendingMovieFocusId is reset to null on every focus gain, whichever movie it held.
            pendingMovieFocusId.value = null
        }
    }
}
