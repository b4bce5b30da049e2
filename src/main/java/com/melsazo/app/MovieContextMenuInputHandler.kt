/*
 * Records a context-menu input state together with the movie it came from by writing both shared
 * states, so readers see a matching pair.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.vod.VodMovie

internal class MovieContextMenuInputHandler(
    private val movie: VodMovie,
    private val contextInputState: MutableState<TvContextMenuInputState>,
    private val contextMovie: MutableState<VodMovie?>,
) : (TvContextMenuInputState) -> Unit {
    override fun invoke(inputState: TvContextMenuInputState) {
        contextInputState.value = inputState
        contextMovie.value = movie
    }
}
