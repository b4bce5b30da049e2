/*
 * Renders the cinematic movie details screen by switching on the screen state: a skeleton while
 * loading, a status view with retry on failure, and the full details over a backdrop frame once
 * loaded. In the loaded state it derives artwork and action flags, then lays out the title block,
 * an action row and an optional progress bar. One FocusRequester is shared: it is attached to the
 * play button, and to the back button when canPlay is false. A LaunchedEffect requests focus on it
 * whenever the movie or canPlay changes. Every user action is forwarded through the callback
 * parameters.
 */
package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen

/**
 * reduceMotion defaults to the composition local, so callers only pass it to override.
 * dynamicBackground reaches both the failure status view and the loaded frame, but not the loading
 * skeleton.
 */
@Composable
fun ForgeCinematicMovieDetailsScreen(
    screen: VodMovieDetailsScreen,
    canPlay: Boolean,
    play: (VodPlaybackStart) -> Unit,
    toggleFavorite: () -> Unit,
    toggleWatched: () -> Unit,
    back: () -> Unit,
    retry: () -> Unit,
    modifier: Modifier = Modifier,
    reduceMotion: Boolean = LocalForgeReduceMotion.current,
    dynamicBackground: Boolean = true,
) {
    // The theme wraps all three states, so the reduceMotion setting applies to the skeleton and
    // the status view as well as the loaded layout.
    ForgeTvCinematicTheme(reduceMotion) {
        when (screen) {
            is VodMovieDetailsScreen.Loading -> {
                // While loading, only back is offered; retry is not wired into the skeleton.
                ForgeSkeleton(
                    surface = ForgeSkeletonSurface.MovieDetails,
                    modifier = modifier,
                    onBack = back,
                )
            }

            is VodMovieDetailsScreen.Failure -> {
                // The failure view still shows the title and poster carried on the failure state,
                // with a movie-specific error message and both back and retry.
                CinematicDetailsStatus(
                    title = screen.title,
                    poster = screen.posterUrl,
                    message = R.string.cin_details_movie_error,
                    back = back,
                    retry = retry,
                    dynamicBackground = dynamicBackground,
                    modifier = modifier,
                )
            }

            is VodMovieDetailsScreen.Loaded -> {
                val details = screen.details
                // The action flags used below (canPlay, resumeMs, canStartOver, watched) all come
                // from this object, not directly from the canPlay parameter.
                val actions = cinematicMovieActions(screen, canPlay)
                // Keyed by movieId, so navigating to another movie creates a fresh requester
                // rather than reusing one bound to the previous layout.
                val playFocus = remember(screen.movieId) { FocusRequester() }
                val progress = screen.playbackProgress
                // Remembered on details and the fallback poster URL, so the artwork is recomputed
                // only when one of those changes and not on every recomposition.
                val artwork = remember(details, screen.posterUrl) {
                    cinematicDetailsArtwork(
                        backdrop = details.backdropUrl,
                        backdrops = details.backdropUrls,
                        poster = details.posterUrl,
                        fallbackPoster = screen.posterUrl,
                    )
                }
                // Re-runs when canPlay changes because the requester then moves between the play
                // button and the back button, and focus must be requested again on the new target.
                LaunchedEffect(screen.movieId, canPlay) { playFocus.requestDetailsFocus() }

                CinematicDetailsFrame(
                    artwork = artwork,
                    dynamicBackground = dynamicBackground,
                    modifier = modifier,
                ) {
                    // Vertical scrolling keeps the action row reachable when a long title, plot or
                    // cast list pushes it down.
                    Column(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(
                                start = 48.dp,
                                top = 72.dp,
                                end = 48.dp,
                                bottom = 24.dp,
                            ),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // The text block takes 68% of the available width but never more than
                        // 560dp. For example, 900dp available gives 612dp, which is capped to
                        // 560dp.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth(0.68f)
                                .widthIn(max = 560.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            CinematicDetailsText(
                                text = forgeVodDisplayTitle(details.title),
                                style = ForgeCinematicType.display,
                                maxLines = 2,
                            )
                            CinematicDetailsMetadataLine(
                                CinematicDetailsMetadata(
                                    year = details.year,
                                    genre = details.genre,
                                    durationSeconds = details.durationSeconds,
                                    rating = details.rating,
                                ),
                            )
                            // Plot, director and cast each appear only when detailsText returns a
                            // non-null value, so absent fields leave no empty line.
                            detailsText(details.plot)?.let { plot ->
                                CinematicDetailsText(
                                    text = plot,
                                    style = ForgeCinematicType.body,
                                    maxLines = 4,
                                )
                            }
                            detailsText(details.director)?.let { director ->
                                CinematicDetailsText(
                                    text = stringResource(R.string.cin_details_director, director),
                                    style = ForgeCinematicType.caption,
                                    maxLines = 1,
                                )
                            }
                            detailsText(details.cast)?.let { cast ->
                                CinematicDetailsText(
                                    text = stringResource(R.string.cin_details_cast, cast),
                                    style = ForgeCinematicType.caption,
                                    maxLines = 2,
                                )
                            }
                        }

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (actions.canPlay) {
                                val resume = actions.resumeMs
                                // A known resume position starts playback from that point;
                                // otherwise playback starts from the beginning. The button label
                                // is chosen from the same resumeMs check, so label and action stay
                                // in step.
                                val resumeStart = resume?.let(VodPlaybackStart::Resume)
                                    ?: VodPlaybackStart.Beginning
                                ForgeCinematicPrimaryButton(
                                    text = stringResource(
                                        if (actions.resumeMs != null) R.string.cin_details_resume
                                        else R.string.cin_details_play,
                                    ),
                                    onClick = { play(resumeStart) },
                                    modifier = Modifier.focusRequester(playFocus),
                                )
                                // Start over is only offered inside the canPlay branch, alongside
                                // a playable primary button.
                                if (actions.canStartOver) {
                                    ForgeCinematicSecondaryButton(
                                        text = stringResource(R.string.cin_details_start_over),
                                        onClick = { play(VodPlaybackStart.Beginning) },
                                    )
                                }
                            }
                            // A missing user state counts as not favorite.
                            CinematicDetailsFavorite(
                                favorite = screen.movieUserState?.favorite == true,
                                onToggle = toggleFavorite,
                            )
                            CinematicDetailsCollections(
                                ref = CollectionItemRef.movie(screen.movieId),
                                title = details.title,
                                imageUrl = screen.posterUrl,
                            )
                            CinematicDetailsWatched(
                                watched = actions.watched,
                                onToggle = toggleWatched,
                            )
                        }

                        // Progress is hidden once the movie is watched.
                        if (!actions.watched) {
                            // Fall back to the catalog runtime; the range keeps the ms conversion from overflowing.
                            val duration = progress?.durationMs?.takeIf { it > 0L }
                                ?: details.durationSeconds
                                    ?.takeIf { it in 1L..Long.MAX_VALUE / 1000 }
                                    ?.let { it * 1000 }
                            // The bar is drawn only when this returns a fraction. For example, a
                            // saved durationMs of 0 is rejected and a catalog runtime of 5400
                            // seconds is used instead, giving 5,400,000 ms.
                            val fraction = cinematicDetailsProgress(
                                positionMs = progress?.positionMs,
                                durationMs = duration,
                            )
                            if (fraction != null) {
                                // A fixed width keeps the bar the same length whatever the
                                // fraction or screen width.
                                ForgeCinematicProgressBar(
                                    progress = fraction,
                                    modifier = Modifier.width(184.dp),
                                )
                            }
                        }
                    }

                    // Without playback the back button takes the initial focus.
                    CinematicDetailsBack(
                        onBack = back,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(CinematicDetailsBackInsets)
                            .then(if (canPlay) Modifier else Modifier.focusRequester(playFocus)),
                    )
                }
            }
        }
    }
}
