/*
 * Focus-property setter for the movie grid. Up points to the movie or category search field,
 * chosen from lastSearchTarget the same way MovieGridKeyHandler chooses it, and down points to
 * movieFocus.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import com.melsazo.app.shared.catalog.vod.VodMovie

private class MoviesSearchFocusLinks(
    private val movieSearchFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester,
    private val visibleMovies: List<VodMovie>,
    private val movieFocus: FocusRequester,
    private val lastSearchTarget: MutableState<MoviesSearchTarget>,
) : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        val searchFocus = when (moviesSearchTargetAboveCategories(lastSearchTarget.value)) {
            MoviesSearchTarget.Movies -> movieSearchFocus
            MoviesSearchTarget.Categories -> categorySearchFocus
        }
        focusProperties.up = searchFocus
        // With no visible movies, down falls back to movieSearchFocus rather than movieFocus.
        focusProperties.down = if (visibleMovies.isEmpty()) movieSearchFocus else movieFocus
    }
}
