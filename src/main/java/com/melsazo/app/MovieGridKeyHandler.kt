/*
 * Key handler for the movie grid that consumes up and down D-pad presses to move focus. Up goes to
 * whichever search field moviesSearchTargetAboveCategories picks from the last search target. Down
 * goes to the movie that MoviesVisibleFocus resolves among the visible movies, or to the movie
 * search when it resolves none. Every other key returns false, so the event is not consumed here.
 */
package com.melsazo.app

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesVisibleFocus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MovieGridKeyHandler(
    private val scope: CoroutineScope,
    private val visibleMovies: List<VodMovie>,
    private val movieSearchFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester,
    private val lastSearchTarget: MutableState<MoviesSearchTarget>,
    private val focusedMovieId: MutableState<VodMovieId?>,
    private val movieFocusTargetId: MutableState<VodMovieId?>,
    private val pendingMovieFocusId: MutableState<VodMovieId?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = when {
        event.isInitialDpad(NativeKeyEvent.KEYCODE_DPAD_UP) -> {
            // The focus request runs in a launched coroutine, so the handler returns true at once
            // without waiting for it.
            scope.launch {
                when (moviesSearchTargetAboveCategories(lastSearchTarget.value)) {
                    MoviesSearchTarget.Movies -> movieSearchFocus.requestAfterComposition()
                    MoviesSearchTarget.Categories -> categorySearchFocus.requestAfterComposition()
                }
            }
            true
        }
        event.isInitialDpad(NativeKeyEvent.KEYCODE_DPAD_DOWN) -> {
            val focusTarget = MoviesVisibleFocus.movie(focusedMovieId.value, visibleMovies)
            // Only the search fallback is launched; a found target is passed by id straight to
            // requestMovieFocus.
            if (focusTarget == null) scope.launch { movieSearchFocus.requestAfterComposition() }
            else requestMovieFocus(movieFocusTargetId, pendingMovieFocusId, focusTarget.id)
            true
        }
        else -> false
    }
}
