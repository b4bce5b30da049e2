/*
 * Composable icon slot that draws the heart filled only when the loaded movie's user state exists
 * and marks it favorite, and empty when that state is null.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen

private class FavoriteHeartTint(
    private val screen: VodMovieDetailsScreen.Loaded,
) {
    @Composable
    operator fun invoke(tint: Color) {
        ForgeTvHeartIcon(
            filled = screen.movieUserState?.favorite == true,
            tint = tint,
        )
    }
}
