package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melsazo.app.i18n.rememberForgeClock
import com.melsazo.app.playback.AndroidPlayerController
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.playback.PlaybackSource
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import com.melsazo.app.shared.presentation.playback.PlaybackScreen
import com.melsazo.app.shared.presentation.playback.PlaybackTracks
import com.melsazo.app.shared.presentation.playback.PlayerSignal

// Info pane beside the live TV list: header, preview, channel identity and now/next programme blocks.
@Composable
private fun ForgeLiveTvInfoPane(
    channel: LiveChannelRow?,
    epgStatus: String?,
    previewScreen: PlaybackScreen?,
    selectedPreviewChannelId: LiveChannelId?,
    previewSource: PlaybackSource,
    playerController: AndroidPlayerController,
    onPlayerState: (Long, PlayerSignal) -> Unit,
    onPlayerTracks: (Long, PlaybackTracks) -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(ForgeTvShapes.medium)
    // Clipping comes before the background so the fill follows the rounded corners. The border
    // uses the same shape, and the padding sits inside it.
    Column(
        modifier = modifier
            .clip(shape)
            .background(ForgeTvColors.surface)
            .border(1.dp, ForgeTvColors.border, shape)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.cs_channel_info).uppercase(),
                style = ForgeTvTypography.eyebrow
            )
            if (epgStatus != null) {
                Text(
                    text = epgStatus,
                    style = ForgeTvTypography.metadata
                )
            }
        }

        // The preview takes 72% of the content width at 16:9. For example, a 400dp content width
        // gives 288×162dp.
        ForgeLiveTvPreview(
            screen = previewScreen,
            previewSource = previewSource,
            playerController = playerController,
            onPlayerState = onPlayerState,
            onPlayerTracks = onPlayerTracks,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth(0.72f)
                .aspectRatio(16f / 9f)
        )

        // The caption uses the preview's own channel name, which can differ from the focused
        // channel below. It is hidden while nothing is previewed.
        if (previewScreen != null) {
            Text(
                text = stringResource(R.string.cs_previewing_channel, previewScreen.info.channelName),
                color = ForgeTvColors.accent,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        if (channel == null) {
            // weight(1f) gives the placeholder the leftover column height, so the prompt is
            // centred in the empty space.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.cs_focus_channel_info), style = ForgeTvTypography.body)
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(9.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ForgeLiveTvChannelIdentityTile(
                    logoUrl = channel.logoUrl,
                    numberLabel = channel.number?.toString() ?: "TV",
                    fontSize = 15.sp,
                    modifier = Modifier.size(46.dp),
                    shape = RoundedCornerShape(ForgeTvShapes.small)
                )
                // weight(1f) lets the text column take the row width left after the 46dp tile and
                // spacing.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = channel.name,
                        color = ForgeTvColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                    // This is built only when the channel has a number. Together with the
                    // favourite flag it forms a line such as "number · favourite". When neither
                    // applies, meta is empty and the line is skipped.
                    val numberLabel = channel.number?.let { stringResource(R.string.cs_channel_number, it) }
                    val favoriteLabel = stringResource(R.string.cs_favorite)
                    val meta = buildList {
                        if (numberLabel != null) add(numberLabel)
                        if (channel.isFavorite) add(favoriteLabel)
                    }.joinToString(" · ")
                    if (meta.isNotEmpty()) {
                        Text(
                            text = meta,
                            style = ForgeTvTypography.metadata
                        )
                    }
                }
            }

            val formatClock = rememberForgeClock()
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                LiveProgrammeBlock(
                    label = stringResource(R.string.home_cinematic_now).uppercase(),
                    title = channel.epg?.now?.title,
                    timeRange = channel.epg?.now?.let {
                        // The start and stop times are joined with an en dash. With no current
                        // programme both title and range are null, and the block gets no values.
                        formatClock(it.startMillis) + "–" + formatClock(it.stopMillis)
                    },
                    isNow = true,
                    modifier = Modifier.weight(1f)
                )
                // The next block follows the same rule as the now block: a missing next programme
                // passes null title and range.
                LiveProgrammeBlock(
                    label = stringResource(R.string.home_cinematic_next).uppercase(),
                    title = channel.epg?.next?.title,
                    timeRange = channel.epg?.next?.let {
                        formatClock(it.startMillis) + "–" + formatClock(it.stopMillis)
                    },
                    isNow = false,
                    modifier = Modifier.weight(1f)
                )
            }

            // The hint depends on whether the focused channel is the one already in the preview. A
            // null selectedPreviewChannelId never matches, so the preview hint shows.
            Text(
                text = if (selectedPreviewChannelId != null && channel.id == selectedPreviewChannelId) {
                    stringResource(R.string.cs_press_center_fullscreen)
                } else {
                    stringResource(R.string.cs_press_center_preview)
                },
                color = ForgeTvColors.textMuted,
                fontSize = 11.sp
            )
        }
    }
}
