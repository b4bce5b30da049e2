/*
 * Opens the details of one movie and passes along a snapshot of the catalog view at that moment.
 * The snapshot holds the selected category, the first visible index and pixel offset of both the
 * category list and the movie grid, and this movie as the focused one. The scroll values are read
 * when invoke runs, not when the object is built.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.presentation.vod.MoviesScreen

private class OpenMovieDetails(
    private val openDetails: (VodMovie, MoviesCatalogSnapshot) -> Unit,
    private val movie: VodMovie,
    private val screen: MoviesScreen.Loaded,
    private val categoryList: LazyListState,
    private val movieGrid: LazyGridState,
) : () -> Unit {
    override fun invoke() {
        openSelectedMovie()
    }

    private fun openSelectedMovie() {
        openDetails(
            movie,
            MoviesCatalogSnapshot(
                categoryId = screen.selectedCategoryId,
                categoryIndex = categoryList.firstVisibleItemIndex,
                categoryOffset = categoryList.firstVisibleItemScrollOffset,
                movieIndex = movieGrid.firstVisibleItemIndex,
                movieOffset = movieGrid.firstVisibleItemScrollOffset,
                focusedMovieId = movie.id,
            ),
        )
    }
}
