package com.melsazo.app

import com.melsazo.app.shared.preferences.vod.WatchedState

/**
 * What a poster shows in its corners: an optional tag label, and a chip for favourite and
 * watched state.
 */
data class ForgeCatalogPosterIndicators(
    val label: String?,
    val favorite: Boolean,
    val watched: WatchedState,
) {
    val hasState: Boolean get() = favorite || watched != WatchedState.Unwatched

    val isEmpty: Boolean get() = label == null && !hasState
}
