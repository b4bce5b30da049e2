/*
 * Renders one category chip in a lazy list and wires its focus and key behaviour to the movies
 * screen's shared focus state. The class holds the list data, the screen state, the focus
 * requesters and the mutable focus-tracking states, and invoke builds a ForgeTvCategoryChip for
 * one index. Each modifier callback is a handler object wrapped in remember, so it is rebuilt only
 * when the keys listed in that remember call change. The chip selection callback, the focus
 * properties, the focus-change handler and the key preview handler all read or write the same
 * MutableState values that the movie grid's handlers use.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import kotlinx.coroutines.CoroutineScope

class CategoryChipItem(
    private val items: List<VodCategory>,
    private val visibleCategoryFocusId: VodCategoryId?,
    private val screen: MoviesScreen.Loaded,
    private val select: (VodCategory) -> Unit,
    private val categoryFocus: FocusRequester,
    private val lastSearchTarget: MutableState<MoviesCommand.FocusSearchField?>,
    private val visibleMovies: List<VodMovie>,
    private val focusZone: MutableState<MoviesFocusZone>,
    private val focusedCategoryId: MutableState<VodCategoryId?>,
    private val categoryFocusTargetId: MutableState<VodCategoryId?>,
    private val pendingCategoryFocusId: MutableState<VodCategoryId?>,
    private val coroutineScope: CoroutineScope,
    private val focusedMovieId: MutableState<VodMovieId?>,
    private val movieFocusTargetId: MutableState<VodMovieId?>,
    private val pendingMovieFocusId: MutableState<VodMovieId?>,
    private val movieSearchFocus: FocusRequester,
    private val categorySearchFocus: FocusRequester,
    private val movieFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                            // items[index] throws IndexOutOfBoundsException for an index outside
                            // the list, so the caller must pass indices taken from this same items
                            // list.
                            val category = items[index]
                            // A chip is marked selected only when its id equals
                            // screen.selectedCategoryId, and the remembered CategorySelectAction
                            // is rebuilt only when select or category changes.
                            ForgeTvCategoryChip(
                                label = category.name,
                                selected = category.id == screen.selectedCategoryId,
                                onFocused = remember(select, category) { CategorySelectAction(select, category) },
                                modifier = Modifier
                                    .then(if (category.id == visibleCategoryFocusId) Modifier.focusRequester(categoryFocus) else Modifier)
                                    .focusProperties(
                                            remember(lastSearchTarget, visibleMovies) { CategoryDpadHandler(movieSearchFocus, categorySearchFocus, visibleMovies, movieFocus, lastSearchTarget) },
                                        )
                                    .onFocusChanged(
                                            remember(focusZone, focusedCategoryId, category, categoryFocusTargetId, pendingCategoryFocusId) { CategoryFocusChanged(category, focusZone, focusedCategoryId, categoryFocusTargetId, pendingCategoryFocusId) },
                                        )
                                    .onPreviewKeyEvent(
                                            remember(coroutineScope, lastSearchTarget, focusedMovieId, visibleMovies, movieFocusTargetId, pendingMovieFocusId) { CategoryPreviewKeyHandler(coroutineScope, visibleMovies, movieSearchFocus, categorySearchFocus, lastSearchTarget, focusedMovieId, movieFocusTargetId, pendingMovieFocusId) },
                                        ),
                            )
    }
}
