/*
 * Draws the eye icon with the given tint, passing true as its first argument only when the watched
 * state is Unwatched.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melsazo.app.shared.preferences.vod.WatchedState

internal class LoadedMovieEyeIconTint(
    private val watchedState: WatchedState,
) {
    @Composable
    operator fun invoke(tint: Color) {
        ForgeTvEyeIcon(watchedState == WatchedState.Unwatched, tint)
    }
}
