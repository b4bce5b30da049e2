/*
 * Holds a movie id together with its integer position, as one value.
 */
package com.melsazo.app.shared.presentation.vod

import com.melsazo.app.shared.catalog.vod.VodMovieId

data class VisibleMovieFocus(
    val id: VodMovieId,
    val index: Int,
)
