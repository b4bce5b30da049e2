package com.melsazo.app

import com.melsazo.app.shared.preferences.vod.WatchedState

/**
 * One poster of the cinematic catalog: the provider id, the raw provider name, the display title
 * with its tags split off, and the user's favourite and watched state.
 */
data class ForgeCatalogItem(
    val id: String,
    val rawTitle: String,
    val title: String,
    val imageUrl: String?,
    val year: Int?,
    val rating: String?,
    val favorite: Boolean,
    val watched: WatchedState,
    val tags: List<String>,
)
