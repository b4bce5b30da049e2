/*
 * Renders one movie poster card in a lazy grid of movies, using the screen state, focus state
 * holders and callbacks passed in when the item is built. invoke first merges change flags for the
 * scope and index. It skips the whole body when composer.shouldExecute declines, and otherwise
 * looks up the movie at index and builds a ForgeTvPosterCard. The click, focus, key and context
 * handlers are separate objects created through remember, so each is rebuilt only when one of its
 * listed keys changes. The MutableState holders for focus zone, focused movie, pending targets and
 * context input are not created here; the same instances are handed on to the handlers.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
 * Implements the four-argument item content signature: the item scope, the item index, the
 * composer, and a bitmask of change flags.
 */
internal class MoviesLoadedGridItem(
    private val items: List<VodMovie>,
    private val screen: MoviesScreen.Loaded,
    private val visibleMovieFocusId: VodMovieId?,
    private val movieFocus: FocusRequester,
    private val focusZone: MutableState<MoviesFocusZone>,
    private val focusedMovieId: MutableState<String?>,
    private val focusedMovieIndex: MutableState<Int>,
    private val movieFocusTargetId: MutableState<String?>,
    private val pendingMovieFocusId: MutableState<String?>,
    private val columns: Int,
    private val focusedCategoryId: MutableState<String>,
    private val visibleCategories: List<MediaChoice>,
    private val categoryFocusTargetId: MutableState<String?>,
    private val pendingCategoryFocusId: MutableState<String?>,
    private val openDetails: (Int, VodMovie) -> Unit,
    private val categoryList: LazyListState,
    private val movieGrid: LazyGridState,
    private val contextInputState: MutableState<Long>,
    private val contextMovie: MutableState<VodMovie?>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
        // The incoming flags are copied to a local var so the checks below can add bits to it.
        @Suppress("NAME_SHADOWING") var changed = changed
        composer.sourceInformation("CN(it)576@25926L26:LazyGridDsl.kt#7791vq")
        // Record whether scope and index changed, unless the caller already knows.
        if (changed and 0x6 == 0) {
            changed = changed or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // When the masked flags equal 0x92 (for example, scope reported same with 0x2 and index
        // same with 0x10), nothing requires a re-run, and the composer may skip to the group end
        // and keep the earlier output.
        if (!composer.shouldExecute(changed and 0x93 != 0x92, changed and 0x1)) {
            composer.skipToGroupEnd()
            return
        }
        // Trace start and end are both guarded by isTraceInProgress, so they stay paired.
        if (isTraceInProgress()) {
            traceEventStart(-1942245546, changed, -1, "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:576)")
        }
        // Throws if index is outside items, so the grid must be built with a count that matches
        // this list.
        val movie = items[index]
        run {
            // This replace group must be closed by the endReplaceGroup below before the trace
            // event ends.
            composer.startReplaceGroup(-878497370)
            composer.sourceInformation("CN(index,movie)*709@33551L461,718@34064L461,694@32557L770,690@32356L161,681@31808L2744:MoviesTvUi.kt#ap3f6y")
            ForgeTvPosterCard(
                title = movie.name,
                imageUrl = movie.posterUrl,
                subtitle = movie.year,
                rating = movie.rating,
                badgeState = moviePosterBadgeState(screen.movieUserStates[movie.id], screen.movieWatchedStates[movie.id] ?: WatchedState.Unwatched),
                onClick = remember(openDetails, movie, screen, categoryList, movieGrid) {
                    MovieOpenHandler(openDetails, movie, screen, categoryList, movieGrid)
                },
                modifier = Modifier
                    .then(if (visibleMovieFocusId != null && movie.id == visibleMovieFocusId) Modifier.focusRequester(movieFocus) else Modifier)
                    .onFocusChanged(
                        remember(focusZone, focusedMovieId, movie, focusedMovieIndex, index, movieFocusTargetId, pendingMovieFocusId) {
                            MovieFocusHandler(movie, index, focusZone, focusedMovieId, focusedMovieIndex, movieFocusTargetId, pendingMovieFocusId)
                        }
                    )
                    .onPreviewKeyEvent(
                        remember(index, columns, focusedCategoryId, screen, visibleCategories, categoryFocusTargetId, pendingCategoryFocusId) {
                            MovieKeyHandler(index, columns, screen, visibleCategories, focusedCategoryId, categoryFocusTargetId, pendingCategoryFocusId)
                        }
                    ),
                onContext = remember(contextInputState, contextMovie, movie) {
                    MovieContextHandler(movie, contextInputState, contextMovie)
                }
            )
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
