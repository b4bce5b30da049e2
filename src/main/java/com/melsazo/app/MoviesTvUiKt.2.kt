package com.melsazo.app

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.i18n.rememberForgeDuration
import com.melsazo.app.shared.preferences.vod.VodPlaybackStart
import com.melsazo.app.shared.preferences.vod.WatchedState
import com.melsazo.app.shared.preferences.vod.vodMovieWatchedState
import com.melsazo.app.shared.presentation.vod.VodMovieDetailsScreen
import java.util.Locale

// Lays out the loaded movie details screen for TV: the poster, the title with the favorite and
// watched actions, the metadata, the plot, the playback buttons and the credit lines.
@Composable
private fun LoadedMovieDetails(
    loaded: VodMovieDetailsScreen.Loaded,
    canPlay: Boolean,
    play: (VodPlaybackStart) -> Unit,
    playFocus: FocusRequester,
    backFocus: FocusRequester,
    favoriteFocus: FocusRequester,
    watchedFocus: FocusRequester,
    toggleFavorite: () -> Unit,
    toggleWatched: () -> Unit,
) {
    val details = loaded.details
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Below 900dp the poster narrows from 178dp to 148dp, leaving more room for the text
        // column.
        val compact = maxWidth < 900.dp
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 2:3 ratio fixes the poster height from its width: 178dp gives about 267dp, and
            // 148dp gives 222dp.
            ForgeRemoteImage(
                url = details.posterUrl,
                contentDescription = stringResource(R.string.cs_poster_for, details.title),
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .width(if (compact) 148.dp else 178.dp)
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(ForgeTvShapes.large))
                    .border(1.dp, ForgeTvColors.borderStrong, RoundedCornerShape(ForgeTvShapes.large)),
            )
            // Weight takes the width left after the poster and the 24dp gap, and widthIn caps that
            // at 720dp so long lines stay short on wide screens.
            Column(
                modifier = Modifier.weight(1f).widthIn(max = 720.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Locale.ROOT keeps the uppercasing independent of the device locale, so letters
                // such as "i" do not change with the language setting.
                Text(stringResource(R.string.cs_movie_eyebrow).uppercase(Locale.ROOT), style = ForgeTvTypography.eyebrow)
                // Computed once so the watched button's label, color and icon all come from the
                // same state.
                val watchedState = vodMovieWatchedState(
                    progress = loaded.playbackProgress,
                    userState = loaded.movieUserState,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = details.title,
                        modifier = Modifier.weight(1f),
                        style = ForgeTvTypography.detailTitle,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null user state counts as not favorite.
                    val isFavorite = loaded.movieUserState?.favorite == true
                    // Down from the favorite button jumps to the play button only when canPlay is
                    // true; otherwise FocusRequester.Default leaves the move to the normal focus
                    // search.
                    ForgeTvIconButton(
                        text = if (isFavorite) {
                            stringResource(R.string.cin_details_remove_favorite)
                        } else {
                            stringResource(R.string.cin_details_add_favorite)
                        },
                        onClick = toggleFavorite,
                        modifier = Modifier.focusRequester(favoriteFocus)
                            .focusProperties { up = backFocus; right = watchedFocus; down = if (canPlay) playFocus else FocusRequester.Default },
                        color = if (isFavorite) ForgeTvColors.favorite else ForgeTvColors.textPrimary,
                        icon = { Text("♥") },
                    )
                    // Only Watched switches the label to "mark unwatched"; InProgress and
                    // Unwatched both offer "mark watched".
                    ForgeTvIconButton(
                        text = if (watchedState == WatchedState.Watched) {
                            stringResource(R.string.cin_details_mark_unwatched)
                        } else {
                            stringResource(R.string.cin_details_mark_watched)
                        },
                        onClick = toggleWatched,
                        modifier = Modifier.focusRequester(watchedFocus)
                            .focusProperties { up = backFocus; left = favoriteFocus; down = if (canPlay) playFocus else FocusRequester.Default },
                        color = watchedState.forgeTvColor(),
                        icon = {
                            Text(
                                when (watchedState) {
                                    WatchedState.Watched -> "✓"
                                    WatchedState.InProgress -> "▶"
                                    WatchedState.Unwatched -> "○"
                                },
                            )
                        },
                    )
                }
                val meta = tvMetadata(details, rememberForgeDuration())
                // An empty metadata string is skipped, so no blank line or extra 9dp gap is added.
                if (meta.isNotEmpty()) Text(meta, color = ForgeTvColors.textSecondary, fontSize = 15.sp)
                // A null plot shows the "no description" text instead of an empty block.
                Text(
                    text = details.plot ?: stringResource(R.string.cs_no_description),
                    style = ForgeTvTypography.body,
                    maxLines = 5,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    val playbackUi = movieDetailsPlaybackUi(loaded.playbackProgress)
                    when (playbackUi) {
                        is MovieDetailsPlaybackUi.Resume -> {
                            // Both playback branches give playFocus to their first button, so the
                            // down targets set on the favorite and watched buttons exist whether
                            // or not there is progress to resume.
                            ForgeTvButton(
                                text = stringResource(
                                    R.string.cs_resume_at,
                                    formatTvPlaybackPosition(playbackUi.positionMs),
                                ),
                                onClick = remember(play, playbackUi) {
                                    { play(VodPlaybackStart.Resume(playbackUi.positionMs)) }
                                },
                                modifier = Modifier.focusRequester(playFocus)
                                    .focusProperties { up = favoriteFocus },
                                enabled = canPlay,
                            )
                            // This button has no focus requester or up override, so moving up from
                            // it uses the normal focus search rather than returning to
                            // favoriteFocus.
                            ForgeTvButton(
                                text = stringResource(R.string.cs_start_beginning),
                                onClick = remember(play) { { play(VodPlaybackStart.Beginning) } },
                                enabled = canPlay,
                                primary = false,
                            )
                        }

                        MovieDetailsPlaybackUi.Play -> {
                            ForgeTvButton(
                                text = stringResource(R.string.cs_play),
                                onClick = remember(play) { { play(VodPlaybackStart.Beginning) } },
                                modifier = Modifier.focusRequester(playFocus)
                                    .focusProperties { up = favoriteFocus },
                                enabled = canPlay,
                            )
                        }
                    }
                }
                // Director and cast lines appear only when the value is non-null; if both are
                // null, nothing is added.
                listOfNotNull(
                    details.director?.let { stringResource(R.string.cs_director_line, it) },
                    details.cast?.let { stringResource(R.string.cs_cast_line, it) },
                ).forEach { Text(it, style = ForgeTvTypography.metadata, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}
