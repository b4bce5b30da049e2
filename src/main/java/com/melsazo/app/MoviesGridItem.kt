/*
 * Renders one movie card in a lazy grid for a given item index. It casts the item to a movie and
 * reads that movie's user and watched state from the loaded screen to pick a poster badge. It then
 * builds a modifier that carries an optional focus requester, a focus-change handler and a preview
 * key handler. The shared mutable state holders passed to the constructor are handed to these
 * handlers, so every card reads and writes the same focus and context-menu state. The click and
 * context handlers are memoized the same way, and everything is passed to the poster card.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.vod.MoviesScreen

/**
 * Holds the grid-wide inputs once, so each grid cell only needs its index to compose.
 */
internal class MoviesGridItem(
    private val items: List<Any>,
    private val screen: MoviesScreen.Loaded,
    private val visibleMovieFocusId: VodMovieId?,
    private val movieFocus: FocusRequester,
    private val focusZoneState: MutableState<FocusZone?>,
    private val focusedMovieIdState: MutableState<String?>,
    private val focusedMovieIndexState: MutableState<Int?>,
    private val movieFocusTargetIdState: MutableState<String?>,
    private val pendingMovieFocusIdState: MutableState<String?>,
    private val columns: Int,
    private val focusedCategoryIdState: MutableState<String?>,
    private val visibleCategories: List<Any>,
    private val categoryFocusTargetIdState: MutableState<String?>,
    private val pendingCategoryFocusIdState: MutableState<String?>,
    private val openDetails: (VodMovie, VodListContext) -> Unit,
    private val categoryList: LazyListState,
    private val movieGrid: LazyGridState,
    private val contextInputStateState: MutableState<ContextInputState?>,
    private val contextMovieState: MutableState<VodMovie?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The item at this index must be a VodMovie, or the cast throws a ClassCastException.
        val movie = items[index] as VodMovie
        val title = movie.name
        val artworkUrl = movie.posterUrl
        val year = movie.year
        val rating = movie.rating
        val userState = screen.movieUserStates[movie.id]
        // A movie with no entry in the watched map counts as Unwatched, while userState may stay
        // null.
        val watchedState = screen.movieWatchedStates[movie.id] ?: WatchedState.Unwatched
        val posterBadgeState = moviePosterBadgeState(userState, watchedState)

        var movieFocusModifier: Modifier = Modifier
        // Only the card whose id matches visibleMovieFocusId gets the requester, so requesting
        // focus on movieFocus lands on that card. When the id is null, no card carries the
        // requester.
        if (visibleMovieFocusId != null && movie.id == visibleMovieFocusId) {
            movieFocusModifier = movieFocusModifier.focusRequester(movieFocus)
        }
        // The handler is rebuilt whenever a key changes, so a movie that moves to a new index gets
        // a handler with the new index and not a stale one.
        val onFocusChanged = remember(
            focusZoneState, focusedMovieIdState, movie, focusedMovieIndexState, index,
            movieFocusTargetIdState, pendingMovieFocusIdState
        ) {
            movieFocusChangedHandler(
                movie = movie,
                index = index,
                focusZoneState = focusZoneState,
                focusedMovieIdState = focusedMovieIdState,
                focusedMovieIndexState = focusedMovieIndexState,
                movieFocusTargetIdState = movieFocusTargetIdState,
                pendingMovieFocusIdState = pendingMovieFocusIdState
            )
        }
        movieFocusModifier = movieFocusModifier.onFocusChanged(onFocusChanged)
        // Keyed on columns and the category list, because both go into the handler along with the
        // index. A column-count change therefore gives a fresh handler.
        val onKeyEvent = remember(
            index, columns, focusedCategoryIdState, screen, visibleCategories,
            categoryFocusTargetIdState, pendingCategoryFocusIdState
        ) {
            movieKeyHandler(
                index = index,
                columns = columns,
                screen = screen,
                visibleCategories = visibleCategories,
                focusedCategoryIdState = focusedCategoryIdState,
                categoryFocusTargetIdState = categoryFocusTargetIdState,
                pendingCategoryFocusIdState = pendingCategoryFocusIdState
            )
        }
        movieFocusModifier = movieFocusModifier.onPreviewKeyEvent(onKeyEvent)
        // Also keyed on the list and grid states, so the click handler always holds the state
        // objects currently in use.
        val onCardClick = remember(openDetails, movie, screen, categoryList, movieGrid) {
            movieClickHandler(openDetails, movie, screen, categoryList, movieGrid)
        }
        // Rebuilt only when the movie or either context state holder changes.
        val onContextRequested = remember(contextInputStateState, contextMovieState, movie) {
            movieContextHandler(movie, contextInputStateState, contextMovieState)
        }

        ForgeTvPosterCard(
            title = title,
            artworkUrl = artworkUrl,
            year = year,
            rating = rating,
            badgeState = posterBadgeState,
            onClick = onCardClick,
            onContextRequested = onContextRequested,
            modifier = movieFocusModifier
        )
    }
}
