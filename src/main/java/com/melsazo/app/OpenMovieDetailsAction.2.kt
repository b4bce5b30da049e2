/*
 * Opens a movie's details and records where the catalog was: the selected category, the first
 * visible item and offset of the category list and of the movie grid, and this movie as the
 * focused id.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.presentation.vod.MoviesScreen

internal class OpenMovieDetailsAction(
    private val openDetails: (VodMovie, MoviesCatalogSnapshot) -> Unit,
    private val movie: VodMovie,
    private val screen: MoviesScreen.Loaded,
    private val categoryList: LazyListState,
    private val movieGrid: LazyGridState,
) : () -> Unit {
    /**
     * The scroll positions are read when the action runs, not when it is built, so they match the
     * lists at click time.
     */
    override fun invoke() { openDetails(
        movie,
        MoviesCatalogSnapshot(
            selectedCategoryId = screen.selectedCategoryId,
            categoryListIndex = categoryList.firstVisibleItemIndex,
            categoryListOffset = categoryList.firstVisibleItemScrollOffset,
            movieGridIndex = movieGrid.firstVisibleItemIndex,
            movieGridOffset = movieGrid.firstVisibleItemScrollOffset,
            focusedMovieId = movie.id,
        ),
    ) }
}
