// Other version's helpers of the movies browser that nothing calls, kept out of the build (see README).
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.presentation.vod.MoviesScreen

/**
 * Lays out the movie area of the browser: one function maps a nullable header focus node to its
 * FocusRequester, and a composable shows the visible movies in a fixed-column lazy grid sized from
 * the available width. The grid composable holds no state of its own. It passes the grid and
 * category list states, plus a set of MutableState holders, unchanged to movieGridItem for every
 * cell. Those holders cover the focus zone, the last focused movie and category, pending focus and
 * scroll requests, the selected movie and context menu input, so all cells read and write the same
 * ones. The header mapping is a plain lookup with one branch for each node value and one for null.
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
    // A null node returns FocusRequester.Cancel, which Compose treats as stopping the focus move
    // instead of sending focus to another target.
    null -> FocusRequester.Cancel
}

/**
 * The column count is worked out again on each composition and given to every cell together with
 * its index. The headerFocusRequester argument is only passed on to the cells.
 */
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
    // maxWidth is cut down to whole dp, so 959.6dp is passed as 959. Because the width comes from
    // the constraints scope, the column count follows any change in the space the grid is given.
    val columns = movieGridColumnCount(
        availableWidthDp = scope.maxWidth.value.toInt(),
    )

    // With Fixed columns, the 7dp horizontal gaps come out of the row width. For 4 columns that is
    // three gaps (21dp) plus 4dp of side padding. The content lambda is remembered with every
    // input as a key, so it is rebuilt only when a list, an id, a callback or a state holder
    // object is replaced. A change to a holder's value does not rebuild it, because the cells read
    // those values themselves.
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
            headerFocusRequester,
        ) {
            {
                // Each cell's key is its movie's id value, so a card keeps its item state, and the
                // scroll position stays anchored, when the list is filtered or re-sorted. The lazy
                // grid needs these keys to be unique, so a movie id that appears twice in
                // visibleMovies fails at runtime.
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
