package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodCategory
import com.melsazo.app.shared.catalog.vod.VodCategoryId

/**
 * Categories the movies presenter owns. Provider category ids start with "xtream-vod-category-",
 * so these ids never collide with them.
 */
val allMoviesCategory = VodCategory(VodCategoryId("all-movies"), "All movies")
val favoriteMoviesCategory = VodCategory(VodCategoryId("favorite-movies"), "Favorites")
val continueWatchingCategory = VodCategory(VodCategoryId("continue-watching-movies"), "Continue watching")
val watchedMoviesCategory = VodCategory(VodCategoryId("watched-movies"), "Watched")

/**
 * All movies comes first, then Favorites, Continue watching and Watched while each holds at least
 * one movie, then [providers] in their given order. An empty virtual category is left out, so a
 * selection of it falls back to All movies.
 */
internal fun visibleMovieCategories(
    providers: List<VodCategory>,
    favoriteCount: Int,
    continueWatchingCount: Int,
    watchedCount: Int,
): List<VodCategory> = buildList {
    add(allMoviesCategory)
    if (favoriteCount > 0) add(favoriteMoviesCategory)
    if (continueWatchingCount > 0) add(continueWatchingCategory)
    if (watchedCount > 0) add(watchedMoviesCategory)
    addAll(providers)
}
