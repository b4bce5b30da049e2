/*
 * Draws the heart icon with the given tint, passing true only when the movie user state exists and
 * is favorite; a null user state counts as false.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen

internal class LoadedMovieHeartIconTint(
    private val screen: VodMovieDetailsScreen.Loaded,
) {
    @Composable
    operator fun invoke(tint: Color) {
        ForgeTvHeartIcon(screen.movieUserState?.favorite == true, tint)
    }
}
