package com.melsazo.app

import com.melsazo.app.shared.preferences.vod.WatchedState

// Catalog metadata for one entry.
data class ForgeCatalogContext(
    val title: String,
    val year: Int?,
    val genre: String?,
    val durationMinutes: Long?,
    val rating: String?,
    val plot: String?,
    val favorite: Boolean,
    val watched: WatchedState,
)
