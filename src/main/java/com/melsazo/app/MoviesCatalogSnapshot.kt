/*
 * Groups a category id with category and movie indices and offsets, plus an optional focused
 * movie.
 */
package com.melsazo.app

import com.melsazo.app.shared.catalog.vod.VodCategoryId
import com.melsazo.app.shared.catalog.vod.VodMovieId

/**
 * focusedMovieId is nullable, so a snapshot may hold no focused movie.
 */
data class MoviesCatalogSnapshot(
    val categoryId: VodCategoryId,
    val categoryIndex: Int,
    val categoryOffset: Int,
    val movieIndex: Int,
    val movieOffset: Int,
    val focusedMovieId: VodMovieId?,
)
