package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.catalog.vod.VodMovie
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.WatchedState

/**
 * Context menu for one movie with two actions, favorite toggle and watched toggle; a null
 * userState is shown as not favorite.
 */
@Composable
private fun MovieContextMenu(
    movie: VodMovie,
    userState: VodMovieUserState?,
    watchedState: WatchedState,
    inputState: TvContextMenuInputState,
    onToggleFavorite: () -> Unit,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Null userState and a false favorite flag both give the not-favorite label, matching the
    // outlined heart and primary tint below.
    val labels = movieContextLabels(
        isFavorite = userState?.favorite == true,
        watchedState = watchedState,
    )
    // The eye is crossed only for Unwatched; every other watched state shows it open, tinted by
    // that state.
    ForgeTvContextMenu(
        title = stringResource(R.string.cs_movie_actions).uppercase(),
        subtitle = movie.name,
        rowKey = movie.id,
        inputState = inputState,
        onDismiss = onDismiss,
        actions = listOf(
            ForgeTvContextMenuAction(
                label = stringResource(labels.favorite),
                onClick = onToggleFavorite,
                icon = {
                    ForgeTvHeartIcon(
                        filled = userState?.favorite == true,
                        tint = if (userState?.favorite == true) ForgeTvColors.favorite else ForgeTvColors.textPrimary,
                    )
                },
            ),
            ForgeTvContextMenuAction(
                label = stringResource(labels.watched),
                onClick = onToggleWatched,
                icon = {
                    ForgeTvEyeIcon(
                        crossed = watchedState == WatchedState.Unwatched,
                        tint = watchedState.forgeTvColor(),
                    )
                },
            ),
        ),
    )
}
