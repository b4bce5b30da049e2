/*
 * Updates the shared focus state when a movie cell gains focus. It switches the zone to Movies,
 * records the movie's id and grid index, and makes the movie the focus target. It also clears any
 * pending movie focus request, since focus has now landed.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId

private class MovieFocusChanged(
    private val movie: VodMovie,
    private val index: Int,
    private val focusZoneState: MutableState<MoviesFocusZone>,
    private val focusedMovieIdState: MutableState<VodMovieId?>,
    private val focusedMovieIndexState: MutableState<Int>,
    private val movieFocusTargetIdState: MutableState<VodMovieId?>,
    private val pendingMovieFocusIdState: MutableState<VodMovieId?>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // Losing focus changes nothing, so the last focused movie and index stay recorded after
        // focus leaves the grid.
        if (focusState.isFocused) {
            focusZoneState.value = MoviesFocusZone.Movies
            focusedMovieIdState.value = movie.id
            focusedMovieIndexState.value = index
            movieFocusTargetIdState.value = movie.id
            pendingMovieFocusIdState.value = null
        }
    }
}
