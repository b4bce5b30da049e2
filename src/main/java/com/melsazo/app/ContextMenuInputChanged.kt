/*
 * Stores a changed context-menu input state together with the movie it came from, so readers of
 * the two state holders see the input paired with its movie.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovie

private class ContextMenuInputChanged(
    private val movie: VodMovie,
    private val contextInputState: MutableState<TvContextMenuInputState>,
    private val contextMovieState: MutableState<VodMovie?>,
) : (TvContextMenuInputState) -> Unit {
    override fun invoke(inputState: TvContextMenuInputState) {
        contextInputState.value = inputState
        contextMovieState.value = movie
    }
}
