package com.melsazo.app.shared.catalog.vod

/**
 * A list rather than a set, so the order of these field names stays fixed.
 */
private val moviePosterFields = listOf(
    "stream_icon",
    "cover",
    "cover_big",
    "movie_image",
)
