/*
 * Composable icon slot that draws an open eye only for Unwatched; every other WatchedState draws
 * it with showingOpenEye false.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melsazo.app.shared.preferences.vod.WatchedState

private class WatchedEyeTint(
    private val watchedState: WatchedState,
) {
    @Composable
    operator fun invoke(tint: Color) {
        ForgeTvEyeIcon(
            showingOpenEye = watchedState == WatchedState.Unwatched,
            tint = tint,
        )
    }
}
