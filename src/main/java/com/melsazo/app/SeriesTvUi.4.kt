package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.catalog.series.SeriesEpisodeId
import com.melsazo.app.shared.catalog.series.SeriesItem
import com.melsazo.app.shared.preferences.series.SeriesEpisodePlaybackStart
import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.presentation.series.SeriesDetailsScreen
import java.util.Locale

@Composable
private fun SeriesContextMenu(
    series: SeriesItem,
    userState: SeriesUserState?,
    watchedState: WatchedState,
    inputState: TvContextMenuInputState,
    onToggleFavorite: () -> Unit,
    onToggleWatched: () -> Unit,
    onDismiss: () -> Unit
) {
    // A missing user state counts as not favorite.
    val favorite = userState?.favorite == true
    // Locale.ROOT makes the uppercase title independent of the device locale.
    ForgeTvContextMenu(
        stringResource(R.string.cs_series_actions).uppercase(Locale.ROOT),
        series.name,
        series.id,
        inputState,
        onDismiss,
        listOf(
            ForgeTvContextMenuAction(
                label = stringResource(if (favorite) R.string.cin_details_remove_favorite else R.string.cin_details_add_favorite),
                onSelect = onToggleFavorite,
                icon = { ForgeTvHeartIcon(filled = favorite, tint = if (favorite) ForgeTvColors.favorite else ForgeTvColors.textPrimary) }
            ),
            ForgeTvContextMenuAction(
                label = stringResource(if (watchedState == WatchedState.Watched) {
                    // Only the Watched state offers "unwatched". Any other state offers "watched",
                    // even though the eye is open only for Unwatched.
                    R.string.cs_mark_series_unwatched
                } else {
                    R.string.cs_mark_series_watched
                }),
                onSelect = onToggleWatched,
                icon = {
                    ForgeTvEyeIcon(
                        open = watchedState == WatchedState.Unwatched,
                        tint = forgeTvColor(watchedState)
                    )
                }
            )
        )
    )
}

@Composable
fun SeriesTvDetailsView(
    screen: SeriesDetailsScreen,
    restore: SeriesDetailsSnapshot?,
    restoreConsumed: () -> Unit,
    selectSeason: (Int) -> Unit,
    selectEpisode: (SeriesEpisodeId) -> SeriesEpisode?,
    canPlay: (SeriesEpisode) -> Boolean,
    play: (SeriesEpisode, SeriesEpisodePlaybackStart, SeriesDetailsSnapshot) -> Unit,
    toggleFavorite: () -> Unit,
    toggleSeriesWatched: () -> Unit,
    toggleSeasonWatched: (Int, Boolean) -> Unit,
    toggleEpisodeWatched: (SeriesEpisodeId, Boolean) -> Unit,
    back: () -> Unit,
    retry: () -> Unit
) {
    // Loading and Failure show only the status view. Only Loaded draws the backdrop and the full
    // details.
    when (screen) {
        is SeriesDetailsScreen.Loading -> {
            ForgeTvDetailsStatus(kind = ForgeDetailsKind.Series, title = screen.title, posterUrl = screen.posterUrl, message = stringResource(R.string.cs_loading_series_details), onBack = back, episodeLabel = screen.episodeLabel)
        }
        is SeriesDetailsScreen.Failure -> {
            // Unlike the loading state, this sets loading to false and passes retry.
            ForgeTvDetailsStatus(kind = ForgeDetailsKind.Series, title = screen.title, posterUrl = screen.posterUrl, message = localizedSharedMessage(screen.message), onBack = back, episodeLabel = screen.episodeLabel, loading = false, onRetry = retry)
        }
        is SeriesDetailsScreen.Loaded -> {
            Box(modifier = Modifier.fillMaxSize().background(ForgeTvColors.background)) {
                // Uses the cover when there is no backdrop. It is decorative, so it has no content
                // description.
                ForgeRemoteImage(
                    url = screen.details.backdropUrl ?: screen.details.coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
                // Drawn after the image and before the content, so text stays readable over the
                // backdrop. The horizontal gradient is opaque at the left edge, 0.82 alpha at 58%
                // of the width and 0.28 at the right. The second background is painted over the
                // first and darkens toward the bottom, up to 0.9 alpha.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.horizontalGradient(
                                0f to ForgeTvColors.background,
                                0.58f to ForgeTvColors.background.copy(alpha = 0.82f),
                                1f to ForgeTvColors.background.copy(alpha = 0.28f)
                            )
                        )
                        .background(
                            Brush.verticalGradient(
                                0f to Color.Transparent, 1f to ForgeTvColors.background.copy(alpha = 0.9f)
                            )
                        )
                )
                LoadedSeriesTvDetails(screen, restore, restoreConsumed, selectSeason, selectEpisode, canPlay, play, toggleFavorite, toggleSeriesWatched, toggleSeasonWatched, toggleEpisodeWatched, back)
            }
        }
    }
}
