/*
 * Both badge values default to null, so either can be left unset.
 */
package com.melsazo.app

import com.melsazo.app.shared.preferences.vod.WatchedState

data class PosterBadgeState(
    val favorite: Boolean? = null,
    val watchedState: WatchedState? = null,
)
