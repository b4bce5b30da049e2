package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.catalog.vod.VodMovieId
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgress
import com.melsazo.app.shared.preferences.vod.VodPlaybackProgressPolicy
import com.melsazo.app.shared.presentation.catalog.CatalogSortMode
import com.melsazo.app.shared.presentation.vod.MoviesScreen
import java.util.Locale

// D-pad routing between the header controls, the two search fields, the category row and the grid.
// Moving up from the categories returns to whichever search field was used last.
fun moviesFocusDestination(
    from: MoviesFocusNode,
    direction: MoviesFocusDirection,
    lastSearch: MoviesSearchTarget? = null,
): MoviesFocusNode? = when (from to direction) {
    MoviesFocusNode.Back to MoviesFocusDirection.Right -> MoviesFocusNode.Sort
    MoviesFocusNode.Back to MoviesFocusDirection.Down -> MoviesFocusNode.MovieSearch
    MoviesFocusNode.Sort to MoviesFocusDirection.Left -> MoviesFocusNode.Back
    MoviesFocusNode.Sort to MoviesFocusDirection.Right -> MoviesFocusNode.Refresh
    // Sort and Refresh both drop to the category search, which sits under them. Its Up returns to
    // Sort, not Refresh.
    MoviesFocusNode.Sort to MoviesFocusDirection.Down -> MoviesFocusNode.CategorySearch
    MoviesFocusNode.Refresh to MoviesFocusDirection.Left -> MoviesFocusNode.Sort
    MoviesFocusNode.Refresh to MoviesFocusDirection.Down -> MoviesFocusNode.CategorySearch
    MoviesFocusNode.MovieSearch to MoviesFocusDirection.Up -> MoviesFocusNode.Back
    MoviesFocusNode.CategorySearch to MoviesFocusDirection.Up -> MoviesFocusNode.Sort
    MoviesFocusNode.MovieSearch to MoviesFocusDirection.Right -> MoviesFocusNode.CategorySearch
    MoviesFocusNode.CategorySearch to MoviesFocusDirection.Left -> MoviesFocusNode.MovieSearch
    // Both search fields share one Down target, so the category row is reachable from either
    // column.
    MoviesFocusNode.MovieSearch to MoviesFocusDirection.Down,
    MoviesFocusNode.CategorySearch to MoviesFocusDirection.Down -> MoviesFocusNode.Categories
    // The only direction that depends on history: Up returns to the last search field used, and
    // falls back to the movie search when none has been used yet.
    MoviesFocusNode.Categories to MoviesFocusDirection.Up -> when (lastSearch) {
        MoviesSearchTarget.Categories -> MoviesFocusNode.CategorySearch
        MoviesSearchTarget.Movies, null -> MoviesFocusNode.MovieSearch
    }
    MoviesFocusNode.Categories to MoviesFocusDirection.Down -> MoviesFocusNode.Grid
    // Any pair not listed maps to null, for example Grid Left or Refresh Right.
    MoviesFocusNode.Grid to MoviesFocusDirection.Up -> MoviesFocusNode.Categories
    else -> null
}

/**
 * Derived from the routing table rather than from lastFocused directly, so the reported target
 * always matches where Up actually lands. A null input yields Movies.
 */
fun moviesSearchTargetAboveCategories(lastFocused: MoviesSearchTarget?): MoviesSearchTarget =
    when (moviesFocusDestination(MoviesFocusNode.Categories, MoviesFocusDirection.Up, lastFocused)) {
        MoviesFocusNode.CategorySearch -> MoviesSearchTarget.Categories
        else -> MoviesSearchTarget.Movies
    }

// Offers resuming when the policy reports a resume position, otherwise plain playback.
fun movieDetailsPlaybackUi(progress: VodPlaybackProgress?): MovieDetailsPlaybackUi =
    VodPlaybackProgressPolicy.resumePosition(progress)?.let { MovieDetailsPlaybackUi.Resume(it) }
        ?: MovieDetailsPlaybackUi.Play

@Composable
fun MoviesBrowser(
    screen: MoviesScreen,
    restore: MoviesCatalogSnapshot?,
    consumeRestore: () -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    refresh: () -> Unit,
    select: (VodCategoryId) -> Unit,
    search: (String) -> Unit,
    searchCategories: (String) -> Unit,
    sort: (CatalogSortMode) -> Unit,
    toggleFavorite: (VodMovieId) -> Unit,
    setWatched: (VodMovieId, Boolean) -> Unit,
    openDetails: (VodMovie, MoviesCatalogSnapshot) -> Unit,
) {
    // Only the Loaded state receives restore and consumeRestore. The other states ignore the
    // snapshot, so it stays unconsumed until content loads.
    when (screen) {
        is MoviesScreen.Loading -> ForgeTvInitialLoadingState(ForgeTvLoadingContext.Movies, back)
        is MoviesScreen.Empty -> ForgeTvEmptyState(
            title = stringResource(R.string.cs_movies_empty_title),
            message = screen.message.localizedSharedMessage(),
        ) {
            MoviesStatusHeader(
                connectionName = screen.connectionName,
                back = back,
            )
        }
        is MoviesScreen.Failure -> ForgeTvErrorState(
            title = stringResource(R.string.cs_movies_load_failed),
            message = screen.message.localizedSharedMessage(),
            onRetry = retry,
        ) {
            MoviesStatusHeader(
                connectionName = screen.connectionName,
                back = back,
            )
        }
        is MoviesScreen.Loaded -> MoviesLoadedContent(
            screen,
            restore,
            consumeRestore,
            back,
            refresh,
            select,
            search,
            searchCategories,
            sort,
            toggleFavorite,
            setWatched,
            openDetails,
        )
    }
}

@Composable
private fun MoviesStatusHeader(connectionName: String?, back: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(ForgeTvSpacing.small)) {
        ForgeTvBackButton(back)
        // Locale.ROOT keeps the uppercased label independent of the device locale's casing rules.
        Text(stringResource(R.string.cs_movie_library).uppercase(Locale.ROOT), style = ForgeTvTypography.eyebrow)
        Text(stringResource(R.string.nav_movies), style = ForgeTvTypography.screenTitle)
        // With no connection name the line is omitted rather than left blank.
        if (connectionName != null) {
            Text(connectionName, style = ForgeTvTypography.metadata)
        }
    }
}
