package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.melsazo.app.shared.epg.LiveEpgState
import com.melsazo.app.shared.presentation.live.LiveChannelRow

private val HeaderGap = 0.dp
private val ChannelRowHeight = 58.dp
private val ChannelRowGap = 0.dp
/**
 * With the current values this is 58 dp + 0 dp = 58 dp per channel entry.
 */
private val ChannelSpineItemHeight = ChannelRowHeight + ChannelRowGap
private val StageLogoW = 56.dp
private val StageLogoH = 40.dp
private val InitialChannelScrollKeys =
    setOf(Key.DirectionUp, Key.DirectionDown, Key.PageUp, Key.PageDown)

@Composable
private fun LiveStageHeader(guideState: LiveEpgState?, nowMs: Long) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        ForgeGlyphGuide(ForgeCinematicColors.text2, Modifier, size = 12.dp)
        Text(
            stringResource(R.string.live_guide_now),
            style = ForgeCinematicType.h4,
            color = ForgeCinematicColors.text0,
        )
    }
}

@Composable
private fun LiveBadge(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(ForgeCinematicColors.bg0.copy(alpha = 0.80f))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        PixelCaption(
            text = "Live",
            pixelSize = 2.dp,
            gap = 0.5.dp,
            color = ForgeCinematicColors.oe3Started,
        )
    }
}

@Composable
private fun LiveLogo(
    logoUrl: String?,
    name: String,
    w: Dp,
    h: Dp,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(7.dp)
    val resolved = forgeLiveHeroLogoUrl(logoUrl)

    Box(
        modifier = modifier
            .width(w)
            .height(h)
            .clip(shape)
            .background(ForgeCinematicColors.bg0),
        contentAlignment = Alignment.Center,
    ) {
        // A null resolved URL skips the image request entirely and shows the monogram straight
        // away.
        if (resolved != null) {
            SubcomposeAsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(resolved)
                    .crossfade(true)
                    .build(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            ) {
                // The monogram shows while the image is loading and also after a failure. The logo
                // replaces it only on success.
                if (painter.state is AsyncImagePainter.State.Success) {
                    SubcomposeAsyncImageContent()
                } else {
                    Monogram(name, Modifier)
                }
            }
        } else {
            Monogram(name, Modifier)
        }
    }
}

/**
 * Live-stage programme block: a progress bar, the LIVE tag next to the current programme,
 * then the next programme dimmed.
 */
@Composable
private fun LiveProgramme(
    epg: ForgeLiveEpg,
    nowMs: Long,
) {
    val pt = LocalPixelTokens.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s10),
    ) {
        PixelProgressBar(
            fraction = epg.progressAt(nowMs).toFloat(),
            color = pt.goldStrong,
            track = pt.goldDim,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val liveLabel = stringResource(R.string.live_badge)
            StageTag(
                text = liveLabel,
                foreground = pt.goldStrong,
                cellSize = 3.dp,
                gap = 0.5.dp,
            )
            ProgrammeBlock(
                start = epg.start,
                title = epg.title,
                foreground = ForgeCinematicColors.text0,
            )
        }
        ProgrammeBlock(
            start = epg.nextEnd,
            title = epg.next,
            foreground = ForgeCinematicColors.text2,
            tag = stringResource(R.string.live_later_tag),
            tagForeground = pt.goldDim,
        )
    }
}

/**
 * One programme line: an optional pixel tag in a fixed-width column, a pixel time tag, then the
 * title.
 */
@Composable
private fun ProgrammeBlock(
    start: String,
    title: String,
    foreground: Color,
    tag: String? = null,
    tagForeground: Color = foreground,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When there is no tag, the tag column is left out entirely rather than reserved as empty
        // space.
        if (tag != null) {
            // Fixed width so the tag column lines up across rows.
            PixelCaption(
                text = tag,
                pixelSize = 2.dp,
                gap = 0.5.dp,
                color = tagForeground,
                modifier = Modifier.width(28.dp),
            )
        }
        // The time caption uses the tag colour, which defaults to the row's foreground. In the
        // current-programme row it is therefore text0, and in the later row it is goldDim.
        PixelCaption(start, pixelSize = 2.5.dp, gap = 0.5.dp, color = tagForeground)
        Text(
            text = title,
            style = ForgeCinematicType.monoCaption,
            color = foreground,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun QualityTag(label: String, selected: Boolean) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(
                if (selected) ForgeCinematicColors.accentSoft.color
                else ForgeCinematicColors.bg1,
            )
            .border(
                1.dp,
                if (selected) ForgeCinematicColors.accent
                else ForgeCinematicColors.border,
                RoundedCornerShape(4.dp),
            )
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(
            label,
            style = ForgeCinematicType.caption,
            color = if (selected) ForgeCinematicColors.text0 else ForgeCinematicColors.text2,
        )
    }
}

@Composable
private fun LiveStage(
    channel: LiveChannelRow?,
    nowMs: Long,
    guideState: LiveEpgState?,
    previewActive: Boolean,
    okHint: ForgeLiveOkHint,
    previewChannelName: String?,
    /** Preview surface shown in the stage while the preview is active. */
    previewSlot: @Composable (Modifier) -> Unit,
    panelLogoUrl: String?,
    onAmbientInfo: (String?) -> Unit,
    primary: Color,
    secondary: Color,
    refreshEnabled: Boolean,
    watchFocus: FocusRequester,
    favoriteFocus: FocusRequester,
    guideFocus: FocusRequester,
    refreshFocus: FocusRequester,
    onWatch: () -> Unit,
    onFavorite: () -> Unit,
    onGuide: () -> Unit,
    onRefresh: () -> Unit,
    onLeftToChannels: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        LiveStageHeader(guideState, nowMs)
        // With HeaderGap at 0 dp, this spacer is 2 dp.
        Spacer(Modifier.height(HeaderGap + 2.dp))

        val stageShape = RoundedCornerShape(12.dp)
        // The stage height follows its width at 16:9. For example, a width of 320 dp gives a
        // height of 180 dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(stageShape)
                .background(ForgeCinematicColors.bg0),
            contentAlignment = Alignment.Center,
        ) {
            // While the preview is active, the caller's surface fills the stage and the gradient
            // and panel logo are not drawn.
            if (previewActive) {
                previewSlot(Modifier.fillMaxSize())
                // Probes the panel logo for ambient info when none is known for it yet.
                if (panelLogoUrl != null && liveAmbientInfo(panelLogoUrl) == null) {
                    LiveAmbientProbe(panelLogoUrl, onAmbientInfo)
                }
            } else {
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.linearGradient(
                            listOf(
                                primary.copy(alpha = 0.92f),
                                secondary.copy(alpha = 0.92f),
                            ),
                        ),
                    ),
                )
                // The panel logo is drawn only when there is a channel. Without one, the stage
                // shows just the gradient.
                channel?.let { row ->
                    PanelLogo(
                        url = panelLogoUrl,
                        name = forgeLiveName(row.name).name,
                        onExtractedInfo = onAmbientInfo,
                    )
                }
            }

            // The hint is worked out for both stage states. It is drawn over the preview surface
            // and over the gradient fallback alike, and a null result hides both the scrim and the
            // hint row.
            val okHintText = liveOkHintText(okHint, channel != null, previewChannelName)
            if (okHintText != null) {
                // A bottom scrim fades from transparent to 72 % black so the hint text stays
                // readable over any preview frame or gradient.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(
                            Brush.verticalGradient(
                                0.0f to Color.Transparent,
                                1.0f to Color.Black.copy(alpha = 0.72f),
                            ),
                        ),
                )
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 12.dp, end = 12.dp, bottom = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only PreviewingOther uses the accent colour. Fullscreen and StartPreview
                    // share text1.
                    val hintColor =
                        if (okHint == ForgeLiveOkHint.PreviewingOther) ForgeCinematicColors.accent
                        else ForgeCinematicColors.text1
                    // The hint icon comes only from these branches, one per ForgeLiveOkHint value.
                    when (okHint) {
                        ForgeLiveOkHint.PreviewingOther -> ForgeGlyphTuned(hintColor, Modifier, size = 11.dp)
                        ForgeLiveOkHint.Fullscreen -> ForgeGlyphExpand(hintColor, Modifier, size = 13.dp)
                        ForgeLiveOkHint.StartPreview -> ForgeGlyphPlay(hintColor, Modifier, size = 12.dp)
                    }
                    Text(
                        text = okHintText,
                        style = ForgeCinematicType.caption.copy(
                            color = hintColor,
                            fontWeight = FontWeight.Medium,
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // The badge is declared last in the Box, so it draws above the preview and the hint.
            if (previewActive) {
                LiveBadge(Modifier.align(Alignment.TopStart).padding(10.dp))
            }
        }

        // With no channel and an active preview, nothing appears below the stage. The prompt to
        // select a channel shows only when neither exists.
        if (channel == null) {
            if (!previewActive) {
                Text(
                    stringResource(R.string.live_select_channel),
                    style = ForgeCinematicType.body,
                    modifier = Modifier.padding(top = ForgeCinematicSpacing.s16),
                )
            }
        } else {
            val epg = channel.epg
            // The model is rebuilt at most once per minute while name and guide stay the same,
            // because the key uses whole minutes. For example, nowMs 125_000 and 170_000 both give
            // 2 and reuse the model, and 180_000 gives 3 and rebuilds it.
            val model = remember(channel.name, epg, nowMs / 60_000L) {
                forgeLiveRowModel(channel, nowMs)
            }
            val epgStatus = forgeLiveEpgStatus(model.epg, guideState)
            Spacer(Modifier.height(ForgeCinematicSpacing.s12))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LiveLogo(channel.logoUrl, model.name.name, StageLogoW, StageLogoH)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        model.name.name,
                        style = ForgeCinematicType.headline.copy(
                            fontSize = 22.sp,
                            lineHeight = 24.sp,
                        ),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The channel number line appears only when the number is not null.
                        channel.number?.let {
                            Text(
                                stringResource(R.string.live_channel_number, it),
                                style = ForgeCinematicType.caption,
                                maxLines = 1,
                            )
                        }
                        // One unselected tag is drawn for each quality label parsed from the
                        // channel name, and none when the list is empty.
                        model.name.quality.forEach { quality ->
                            QualityTag(quality, selected = false)
                        }
                        if (channel.isFavorite) {
                            ForgeTvHeartIcon(
                                selected = true,
                                tint = ForgeCinematicColors.gold,
                                modifier = Modifier,
                                size = 11.dp,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(ForgeCinematicSpacing.s12))
            when (epgStatus) {
                // If the status is Available but the model carries no guide entry, nothing is
                // drawn in this slot.
                ForgeLiveEpgStatus.Available -> model.epg?.let {
                    LiveProgramme(epg = it, nowMs = nowMs)
                }
                ForgeLiveEpgStatus.Loading -> Text(
                    stringResource(R.string.live_guide_loading),
                    style = ForgeCinematicType.caption,
                )
                ForgeLiveEpgStatus.None -> Text(
                    stringResource(R.string.live_no_guide),
                    style = ForgeCinematicType.caption,
                )
            }

            // The weighted spacer takes the column's remaining height and pushes the action row to
            // the bottom of the stage column.
            Spacer(Modifier.weight(1f))

            // When the OK hint is Fullscreen, the watch button switches both its label and its
            // glyph to the fullscreen variant.
            val fullScreenLive = okHint == ForgeLiveOkHint.Fullscreen
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val watchLabel = stringResource(
                    if (fullScreenLive) R.string.live_action_fullscreen else R.string.live_action_watch,
                )
                LiveActionButton(
                    watchLabel,
                    watchLabel,
                    onWatch,
                    modifier = Modifier
                        .focusRequester(watchFocus)
                        .focusProperties {
                            // LEFT is handled by the key handler below, which hands focus back
                            // to the channel list.
                            left = FocusRequester.Cancel
                            right = favoriteFocus
                            // UP and DOWN are cancelled on every action button, so D-pad focus
                            // stays within this row.
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        }
                        .onPreviewKeyEvent { event ->
                            if (!event.isDpad(android.view.KeyEvent.KEYCODE_DPAD_LEFT)) {
                                return@onPreviewKeyEvent false
                            }
                            // Only the initial press hands off focus; held-key repeats are
                            // still consumed.
                            if (event.isInitial) onLeftToChannels()
                            // LEFT key-downs are always consumed, both the first press and the
                            // repeats, so default focus search never runs for them. Together with
                            // left = Cancel, the channel list is reached only through
                            // onLeftToChannels.
                            true
                        },
                    primary = true,
                ) { tint ->
                    if (fullScreenLive) ForgeGlyphExpand(tint, Modifier, size = 14.dp)
                    else ForgeGlyphPlay(tint, Modifier, size = 13.dp)
                }
                val favoriteLabel = stringResource(
                    if (channel.isFavorite) R.string.live_action_remove_favorite
                    else R.string.live_action_add_favorite,
                )
                LiveActionButton(
                    null,
                    favoriteLabel,
                    onFavorite,
                    modifier = Modifier
                        .focusRequester(favoriteFocus)
                        .focusProperties {
                            // LEFT and RIGHT link each button to its neighbour explicitly: watch,
                            // favourite, guide, refresh.
                            left = watchFocus
                            right = guideFocus
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        },
                    selected = channel.isFavorite,
                ) { tint ->
                    ForgeTvHeartIcon(
                        selected = channel.isFavorite,
                        tint = tint,
                        modifier = Modifier,
                        size = 16.dp,
                    )
                }
                val guideLabel = stringResource(R.string.live_action_guide)
                LiveActionButton(
                    guideLabel,
                    guideLabel,
                    onGuide,
                    modifier = Modifier
                        .focusRequester(guideFocus)
                        .focusProperties {
                            left = favoriteFocus
                            // The refresh button can be reached only while refresh is enabled.
                            // When it is disabled, RIGHT stops on the guide button instead of
                            // landing on a control that cannot act.
                            right = if (refreshEnabled) refreshFocus else FocusRequester.Cancel
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        },
                    icon = { tint -> ForgeGlyphGuide(tint, Modifier, size = 13.dp) },
                )
                val refreshLabel = stringResource(R.string.live_action_refresh_guide)
                LiveActionButton(
                    null,
                    refreshLabel,
                    onRefresh,
                    enabled = refreshEnabled,
                    modifier = Modifier
                        .focusRequester(refreshFocus)
                        .focusProperties {
                            left = guideFocus
                            // Refresh is the last button in the row, so RIGHT goes nowhere.
                            right = FocusRequester.Cancel
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                        },
                ) { tint ->
                    ForgeGlyphRefresh(
                        color = tint,
                        modifier = Modifier,
                        size = 14.dp,
                    )
                }
            }
        }
    }
}

/**
 * This matches only key-down events with the given native Android key code. The matching key-up
 * returns false here, so handlers built on this let the release pass through.
 */
private fun androidx.compose.ui.input.key.KeyEvent.isDpad(keyCode: Int): Boolean {
    return type == KeyEventType.KeyDown &&
        nativeKeyEvent.keyCode == keyCode
}

/**
 * The first press of a key has a repeat count of 0. Events produced while the key is held have 1,
 * 2 and so on.
 */
private val androidx.compose.ui.input.key.KeyEvent.isInitial: Boolean
    get() = nativeKeyEvent.repeatCount == 0
