/*
 * Bundles a favorite-label resource id with a flag for showing remove-recently-watched.
 */
package com.melsazo.app

data class LiveChannelContextActions(
    val favoriteLabelRes: Int,
    val showRemoveRecentlyWatched: Boolean
)
