package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen

// Movie details screen: shows a loading or failure status, or the loaded
// details with a backdrop, gradients, a back button and the focus wiring
// between them.
@Composable
fun MovieDetailsScreen(
    screen: VodMovieDetailsScreen,
    canPlay: Boolean,
    play: (VodPlaybackStart) -> Unit,
    toggleFavorite: () -> Unit,
    toggleWatched: () -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
) {
    when (screen) {
        is VodMovieDetailsScreen.Loading -> ForgeTvDetailsStatus(
            kind = ForgeDetailsKind.Movie,
            title = screen.title,
            posterUrl = screen.posterUrl,
            message = stringResource(R.string.cs_loading_movie_details),
            back = back,
        )
        is VodMovieDetailsScreen.Failure -> ForgeTvDetailsStatus(
            kind = ForgeDetailsKind.Movie,
            title = screen.title,
            posterUrl = screen.posterUrl,
            message = screen.message.localizedSharedMessage(),
            back = back,
            onRetry = retry,
        )
        is VodMovieDetailsScreen.Loaded -> {
            // Remembered so the same requesters survive recomposition; all four are shared with
            // LoadedMovieDetails so its controls can point focus back here.
            val playFocus = remember { FocusRequester() }
            val backFocus = remember { FocusRequester() }
            val contentFocus = remember { FocusRequester() }
            val watchedFocus = remember { FocusRequester() }
            // Keyed on the movie and on canPlay, so initial focus is set again when another movie
            // loads or playability changes; without a playable stream focus falls back to the back
            // button.
            LaunchedEffect(screen.movieId, canPlay) {
                if (canPlay) playFocus.requestAfterComposition() else backFocus.requestAfterComposition()
            }
            Box(modifier = Modifier.fillMaxSize().background(ForgeTvColors.background)) {
                // Falls back to the poster when there is no backdrop; with no details at all a
                // null URL is passed.
                ForgeRemoteImage(
                    screen.details?.backdropUrl ?: screen.details?.posterUrl,
                    null,
                    ContentScale.Crop,
                    Modifier.fillMaxSize(),
                )
                // Scrim over the artwork: the horizontal gradient keeps the left, where the column
                // content sits, nearly opaque (76% alpha at 48% width, 20% at the right edge), and
                // the vertical one darkens the bottom up to 78%.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Brush.horizontalGradient(0f to ForgeTvColors.background, 0.48f to ForgeTvColors.background.copy(alpha = 0.76f), 1f to ForgeTvColors.background.copy(alpha = 0.20f)))
                        .background(Brush.verticalGradient(0f to Color.Transparent, 0.78f to ForgeTvColors.background.copy(alpha = 0.42f), 1f to ForgeTvColors.background.copy(alpha = 0.78f))),
                )
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = ForgeTvSpacing.screenHorizontal, vertical = ForgeTvSpacing.screenVertical),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Pressing down from back jumps straight to the content requester rather than
                    // relying on geometric focus search.
                    ForgeTvBackButton(
                        onClick = back,
                        modifier = Modifier
                            .focusRequester(backFocus)
                            .focusProperties { down = contentFocus },
                    )
                    Spacer(Modifier.height(16.dp))
                    LoadedMovieDetails(
                        screen = screen,
                        canPlay = canPlay,
                        play = play,
                        playFocus = playFocus,
                        backFocus = backFocus,
                        contentFocus = contentFocus,
                        watchedFocus = watchedFocus,
                        toggleFavorite = toggleFavorite,
                        toggleWatched = toggleWatched,
                    )
                }
            }
        }
    }
}
