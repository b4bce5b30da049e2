package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import com.melsazo.app.i18n.ForgeFormats
import com.melsazo.app.i18n.rememberForgeDuration
import com.melsazo.app.shared.catalog.series.SeriesEpisode
import com.melsazo.app.shared.preferences.vod.WatchedState

/**
 * One episode line: a clickable body and a separate watched toggle. [modifier] goes on the body,
 * not the outer row, so anything the caller attaches to it (focus handling, for example) targets
 * the clickable part.
 */
@Composable
private fun SeriesEpisodeRow(
    episode: SeriesEpisode,
    resumePosition: Long?,
    watchedState: WatchedState,
    selected: Boolean,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit,
    modifier: Modifier = Modifier,
    eyeModifier: Modifier = Modifier
) {
    // Focus is tracked per row and drives both the slight scale-up and the thicker accent border.
    val focused = remember { mutableStateOf(false) }
    // Null when there is no saved position, so the resume label drops out of the meta line.
    val resumeText = resumePosition?.let { positionMs ->
        stringResource(R.string.cs_resume_short, seriesPosition(positionMs))
    }
    Row(
        // Fill the line so the episode body and the watched eye anchor to its far edges.
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onFocusChanged has to stay before clickable, because it reports focus of the next focus
        // target in the chain. Placed after it, the row would never see focus.
        Row(
            // Clickable body of the line: thumbnail and text, filling the space left of the
            // watched eye.
            modifier = modifier
                .weight(1f)
                .fillMaxHeight()
                .onFocusChanged { focused.value = it.isFocused }
                .graphicsLayer {
                    // The state is read inside the layer block, so a focus change redraws the
                    // layer instead of recomposing the row. The 1.01 scale enlarges the body by
                    // 1%.
                    val scale = if (focused.value) 1.01f else 1f
                    scaleX = scale
                    scaleY = scale
                }
                .clip(RoundedCornerShape(ForgeTvShapes.small))
                .background(
                    if (selected) ForgeTvColors.accentSoft else ForgeTvColors.surfaceRaised.copy(alpha = 0.92f)
                )
                .border(
                    width = if (focused.value) 2.dp else 1.dp,
                    color = if (focused.value) ForgeTvColors.accent else ForgeTvColors.border,
                    shape = RoundedCornerShape(ForgeTvShapes.small)
                )
                .clickable(role = Role.Button, onClick = onClick)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Episode thumbnail.
            ForgeRemoteImage(
                url = episode.thumbnailUrl,
                contentDescription = null,
                modifier = Modifier
                    .width(84.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
            Column(
                // Takes the rest of the line after the thumbnail.
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    text = buildString {
                        // The episode number leads with two spaces, e.g. "E3  Pilot". Without a
                        // number, only the title shows.
                        episode.episodeNumber?.let { append("E$it  ") }
                        append(episode.title)
                    },
                    color = ForgeTvColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                val duration = ForgeFormats.durationMinutes(episode.durationSeconds)
                    ?.let { rememberForgeDuration()(it) }
                // Missing parts are dropped, so a rating-only episode shows just "★ 8.1", with no
                // separators.
                val meta = listOfNotNull(
                    duration,
                    episode.rating?.let { "★ $it" },
                    resumeText
                ).joinToString("  ·  ")
                // With no duration, rating or resume position, the second line is left out.
                if (meta.isNotEmpty()) {
                    Text(
                        text = meta,
                        color = if (resumePosition != null) ForgeTvColors.accent else ForgeTvColors.textMuted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // The label names the action the tap will take: a watched episode offers "unwatched", and
        // any other state offers "watched". The eye animates only while unwatched.
        ForgeTvIconButton(
            // [eyeModifier] sets the eye's footprint.
            contentDescription = stringResource(
                if (watchedState == WatchedState.Watched) R.string.cs_mark_episode_unwatched else R.string.cs_mark_episode_watched
            ),
            onClick = onToggleWatched,
            modifier = eyeModifier,
            tint = forgeTvColor(watchedState)
        ) { tint ->
            ForgeTvEyeIcon(animate = watchedState == WatchedState.Unwatched, tint = tint)
        }
    }
}
