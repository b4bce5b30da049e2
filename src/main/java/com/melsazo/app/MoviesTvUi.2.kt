package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import com.melsazo.app.shared.presentation.vod.MoviesVisibleFocus

/**
 * Maps a header focus node to its requester so header navigation can target the searches, sort
 * control or grids.
 */
private fun headerFocusRequester(
    categorySearchFocusRequester: FocusRequester,
    categoryGridFocusRequester: FocusRequester,
    movieSearchFocusRequester: FocusRequester,
    sortFocusRequester: FocusRequester,
    movieGridFocusRequester: FocusRequester,
    node: CatalogHeaderFocusNode?,
): FocusRequester = when (node) {
    CatalogHeaderFocusNode.CategorySearch -> categorySearchFocusRequester
    CatalogHeaderFocusNode.CategoryGrid -> categoryGridFocusRequester
    CatalogHeaderFocusNode.MovieSearch -> movieSearchFocusRequester
    CatalogHeaderFocusNode.SortMode -> sortFocusRequester
    CatalogHeaderFocusNode.MovieGrid -> movieGridFocusRequester
    // With no header node, the focus move is cancelled instead of sending focus to some default
    // target.
    null -> FocusRequester.Cancel
}

private fun focusZone(state: MutableState<MoviesFocusZone>): MoviesFocusZone = state.value

internal fun lastFocusedCategoryId(state: MutableState<VodCategoryId?>): VodCategoryId? = state.value

internal fun setLastFocusedCategoryId(state: MutableState<VodCategoryId?>, categoryId: VodCategoryId?) {
    state.value = categoryId
}

private fun categoryFocusRequestId(state: MutableState<VodCategoryId?>): VodCategoryId? = state.value

internal fun setCategoryFocusRequestId(state: MutableState<VodCategoryId?>, categoryId: VodCategoryId?) {
    state.value = categoryId
}

private fun categoryScrollRequestId(state: MutableState<VodCategoryId?>): VodCategoryId? = state.value

internal fun setCategoryScrollRequestId(state: MutableState<VodCategoryId?>, categoryId: VodCategoryId?) {
    state.value = categoryId
}

internal fun lastFocusedMovieId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

internal fun setLastFocusedMovieId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

private fun focusedMovieIndex(state: MutableState<Int>): Int = state.value

internal fun setFocusedMovieIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

private fun movieFocusRequestId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

internal fun setMovieFocusRequestId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

private fun movieScrollRequestId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

internal fun setMovieScrollRequestId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

internal fun searchTarget(state: MutableState<MoviesSearchTarget>): MoviesSearchTarget = state.value

private fun selectedMovie(state: MutableState<VodMovie?>): VodMovie? = state.value

private fun contextMenuInputState(state: MutableState<TvContextMenuInputState>): TvContextMenuInputState =
    state.value

private fun contextMenuReturnMovieId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

private fun setContextMenuReturnMovieId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

private fun sortReturnMovieId(state: MutableState<VodMovieId?>): VodMovieId? = state.value

private fun setSortReturnMovieId(state: MutableState<VodMovieId?>, movieId: VodMovieId?) {
    state.value = movieId
}

internal fun requestCategoryFocus(
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
    categoryId: VodCategoryId?,
) {
    // Focus and scroll requests always target the same category. Passing null clears both.
    setCategoryFocusRequestId(categoryFocusRequestIdState, categoryId)
    setCategoryScrollRequestId(categoryScrollRequestIdState, categoryId)
}

internal fun requestMovieFocus(
    movieFocusRequestIdState: MutableState<VodMovieId?>,
    movieScrollRequestIdState: MutableState<VodMovieId?>,
    movieId: VodMovieId?,
) {
    // Focus and scroll requests always target the same movie. Passing null clears both.
    setMovieFocusRequestId(movieFocusRequestIdState, movieId)
    setMovieScrollRequestId(movieScrollRequestIdState, movieId)
}

private fun closeContextMenu(
    selectedMovieState: MutableState<VodMovie?>,
    contextMenuReturnMovieIdState: MutableState<VodMovieId?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    // The id must be read before the selection is cleared on the next line; swapping the two would
    // always record null as the movie to return focus to.
    setContextMenuReturnMovieId(contextMenuReturnMovieIdState, selectedMovie(selectedMovieState)?.id)
    setSelectedMovie(selectedMovieState, null)
    // Re-arming the menu input state lets the next context menu take input from a clean state.
    setContextMenuInputState(menuInputState, TvContextMenuInputState.Armed)
}

// Back clears an active search first; otherwise focus returns to the category list.
private fun onBackPressed(
    loaded: MoviesScreen.Loaded,
    onCategorySearchChanged: (String) -> Unit,
    onSearchChanged: (String) -> Unit,
    focusManager: FocusManager,
    visibleCategories: List<VodCategory>,
    focusZoneState: MutableState<MoviesFocusZone>,
    lastFocusedCategoryIdState: MutableState<VodCategoryId?>,
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
) {
    // Branch order sets priority. A non-blank search in the zone that has focus is cleared first,
    // then any other non-blank search, category search before movie search. Focus only moves back
    // to the categories once both queries are blank.
    when {
        focusZone(focusZoneState) == MoviesFocusZone.CategorySearch &&
            loaded.categorySearchQuery.isNotBlank() -> {
            onCategorySearchChanged("")
        }

        focusZone(focusZoneState) == MoviesFocusZone.MovieSearch &&
            loaded.searchQuery.isNotBlank() -> {
            onSearchChanged("")
        }

        loaded.categorySearchQuery.isNotBlank() -> {
            onCategorySearchChanged("")
        }

        loaded.searchQuery.isNotBlank() -> {
            onSearchChanged("")
        }

        else -> {
            // Focus is force-cleared first so the category request below is not blocked by
            // whichever element holds focus now.
            focusManager.clearFocus(force = true)

            MoviesVisibleFocus
                .category(
                    requestedCategoryId = lastFocusedCategoryId(lastFocusedCategoryIdState),
                    selectedCategoryId = loaded.selectedCategoryId,
                    categories = visibleCategories,
                )
                ?.let { focus ->
                    requestCategoryFocus(categoryFocusRequestIdState, categoryScrollRequestIdState, focus.id)
                }
        }
    }
}

// Remembers which movie to bring back into focus once the grid has been re-sorted.
private fun onSortModeSelected(
    loaded: MoviesScreen.Loaded,
    visibleMovies: List<VodMovie>,
    gridState: LazyGridState,
    onSortModeChanged: (CatalogSortMode) -> Unit,
    lastFocusedMovieIdState: MutableState<VodMovieId?>,
    sortReturnMovieIdState: MutableState<VodMovieId?>,
    mode: CatalogSortMode,
) {
    // Choosing the current mode again does nothing: no return id is stored and no sort change is
    // reported.
    if (mode == loaded.sortMode) return

    // Falls back to the first visible grid item when no movie has been focused. If that index is
    // past the end of the list, for example when it is empty, the return id is null.
    val focusId = lastFocusedMovieId(lastFocusedMovieIdState)
        ?: visibleMovies.getOrNull(gridState.firstVisibleItemIndex)?.id

    // The return id is stored before the sort callback runs, so it is already in place when the
    // re-sorted list arrives.
    setSortReturnMovieId(sortReturnMovieIdState, focusId)
    onSortModeChanged(mode)
}

private fun restoreCategoryFocus(
    loaded: MoviesScreen.Loaded,
    visibleCategories: List<VodCategory>,
    lastFocusedCategoryIdState: MutableState<VodCategoryId?>,
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
) {
    // When MoviesVisibleFocus.category returns null, no request is made and any pending focus and
    // scroll requests stay as they are.
    MoviesVisibleFocus
        .category(
            requestedCategoryId = lastFocusedCategoryId(lastFocusedCategoryIdState),
            selectedCategoryId = loaded.selectedCategoryId,
            categories = visibleCategories,
        )
        ?.let { focus ->
            requestCategoryFocus(categoryFocusRequestIdState, categoryScrollRequestIdState, focus.id)
        }
}

private fun restoreCategoryFocusOnRefresh(
    loaded: MoviesScreen.Loaded,
    visibleCategories: List<VodCategory>,
    lastFocusedCategoryIdState: MutableState<VodCategoryId?>,
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
) {
    // Uses the same selection inputs as restoreCategoryFocus. A null result leaves pending
    // requests unchanged.
    MoviesVisibleFocus
        .category(
            requestedCategoryId = lastFocusedCategoryId(lastFocusedCategoryIdState),
            selectedCategoryId = loaded.selectedCategoryId,
            categories = visibleCategories,
        )
        ?.let { focus ->
            requestCategoryFocus(categoryFocusRequestIdState, categoryScrollRequestIdState, focus.id)
        }
}

@Composable
private fun moviesGridContent(
    gridState: LazyGridState,
    visibleMovies: List<VodMovie>,
    loaded: MoviesScreen.Loaded,
    movieFocusRequestId: VodMovieId?,
    focusZoneState: MutableState<MoviesFocusZone>,
    lastFocusedMovieIdState: MutableState<VodMovieId?>,
    focusedMovieIndexState: MutableState<Int>,
    movieFocusRequestIdState: MutableState<VodMovieId?>,
    movieScrollRequestIdState: MutableState<VodMovieId?>,
    lastFocusedCategoryIdState: MutableState<VodCategoryId?>,
    visibleCategories: List<VodCategory>,
    selectedMovieState: MutableState<VodMovie?>,
    menuInputState: MutableState<TvContextMenuInputState>,
    onToggleFavorite: (VodMovieId, Boolean) -> Unit,
    categoryListState: LazyListState,
    categoryFocusRequestIdState: MutableState<VodCategoryId?>,
    categoryScrollRequestIdState: MutableState<VodCategoryId?>,
    headerFocusRequester: FocusRequester,
    scope: BoxWithConstraintsScope,
) {
    // Width in dp is truncated to a whole number before columns are worked out, e.g. 960.7dp is
    // treated as 960.
    val columns = movieGridColumnCount(
        availableWidthDp = scope.maxWidth.value.toInt(),
    )

    // The content lambda is remembered and only rebuilt when one of the listed keys changes. Any
    // new value read inside it must be added to that key list, or the grid keeps using the old
    // one.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(
            start = 2.dp,
            top = 3.dp,
            end = 2.dp,
            bottom = 12.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        content = remember<LazyGridScope.() -> Unit>(
            visibleMovies,
            loaded,
            movieFocusRequestId,
            focusZoneState,
            lastFocusedMovieIdState,
            focusedMovieIndexState,
            movieFocusRequestIdState,
            movieScrollRequestIdState,
            columns,
            lastFocusedCategoryIdState,
            visibleCategories,
            selectedMovieState,
            menuInputState,
            onToggleFavorite,
            categoryListState,
            gridState,
            categoryFocusRequestIdState,
            categoryScrollRequestIdState,
        ) {
            {
                // Keying by the movie id lets items keep their identity and focus across
                // re-sorting and filtering. Ids must be unique within visibleMovies, since the
                // lazy grid rejects duplicate keys.
                itemsIndexed(
                    items = visibleMovies,
                    key = { _, item -> item.id.value },
                ) { index, item ->
                    movieGridItem(
                        index = index,
                        movie = item,
                        visibleMovies = visibleMovies,
                        loaded = loaded,
                        movieFocusRequestId = movieFocusRequestId,
                        headerFocusRequester = headerFocusRequester,
                        focusZoneState = focusZoneState,
                        lastFocusedMovieIdState = lastFocusedMovieIdState,
                        focusedMovieIndexState = focusedMovieIndexState,
                        movieFocusRequestIdState = movieFocusRequestIdState,
                        movieScrollRequestIdState = movieScrollRequestIdState,
                        columns = columns,
                        lastFocusedCategoryIdState = lastFocusedCategoryIdState,
                        visibleCategories = visibleCategories,
                        selectedMovieState = selectedMovieState,
                        menuInputState = menuInputState,
                        onToggleFavorite = onToggleFavorite,
                        categoryListState = categoryListState,
                        gridState = gridState,
                        categoryFocusRequestIdState = categoryFocusRequestIdState,
                        categoryScrollRequestIdState = categoryScrollRequestIdState,
                    )
                }
            }
        },
    )
}

private fun onMovieClick(
    openMovieDetails: (VodMovieId) -> Unit,
    movie: VodMovie,
    selectedMovieState: MutableState<VodMovie?>,
    contextMenuReturnMovieIdState: MutableState<VodMovieId?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    // Details open first, then the menu closes. Closing records the selected movie as the
    // context-menu return target.
    openMovieDetails(movie.id)
    closeContextMenu(selectedMovieState, contextMenuReturnMovieIdState, menuInputState)
}

private fun onWatchedToggled(
    onToggleWatchedState: (VodMovieId, Boolean) -> Unit,
    movie: VodMovie,
    currentWatchedState: WatchedState,
    selectedMovieState: MutableState<VodMovie?>,
    contextMenuReturnMovieIdState: MutableState<VodMovieId?>,
    menuInputState: MutableState<TvContextMenuInputState>,
) {
    // The new value is true for every state except Watched, so any state other than Watched
    // becomes watched.
    onToggleWatchedState(
        movie.id,
        currentWatchedState != WatchedState.Watched,
    )
    closeContextMenu(selectedMovieState, contextMenuReturnMovieIdState, menuInputState)
}
