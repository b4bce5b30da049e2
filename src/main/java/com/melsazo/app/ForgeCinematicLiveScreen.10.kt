/*
 * Composable pieces for a live-TV stage: a guide header, a LIVE badge, a channel logo that falls
 * back to a monogram, a programme panel and a quality chip, plus size constants and key-event
 * helpers. LiveProgramme reads a ForgeLiveEpg and a caller-supplied clock value (nowMs), turns the
 * elapsed share into a progress bar, and passes the current and next programme to ProgrammeBlock
 * rows that share one layout. LiveLogo resolves its URL first and only builds an image request
 * when that gives a non-null value. The two KeyEvent helpers separate a fresh key press from
 * key-ups and auto-repeats.
 */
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
 * Each channel slot is a row plus the gap between rows; with both values as set it is 58 dp + 0 dp
 * = 58 dp, so changing either constant changes the slot height.
 */
private val ChannelSpineItemHeight = ChannelRowHeight + ChannelRowGap
private val StageLogoW = 56.dp
private val StageLogoH = 40.dp
/**
 * Vertical arrows and paging keys are grouped so one membership test covers all four.
 */
private val InitialChannelScrollKeys =
    setOf(Key.DirectionUp, Key.DirectionDown, Key.PageUp, Key.PageDown)

/**
 * Lays out a 12 dp guide glyph and the localized now-label 10 dp apart.
 */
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

/**
 * The fixed text is drawn in pixel type on a rounded plate of bg0 at 80% opacity.
 */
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
    // A null result here skips the image request entirely and shows the monogram at once.
    val resolved = forgeLiveHeroLogoUrl(logoUrl)

    Box(
        modifier = modifier
            .width(w)
            .height(h)
            .clip(shape)
            .background(ForgeCinematicColors.bg0),
        contentAlignment = Alignment.Center,
    ) {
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
                // Only a Success state swaps in the loaded image; while loading or after a failure
                // the same monogram shows, so the logo box is not left blank.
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
        // The fraction comes from the EPG at the given time and is narrowed to Float for the bar.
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
            // The current programme row uses bright text0 and, with no tag, takes text0 for its
            // time caption too.
            ProgrammeBlock(
                start = epg.start,
                title = epg.title,
                foreground = ForgeCinematicColors.text0,
            )
        }
        // The next row puts epg.nextEnd in the time slot, marks it with the later tag, and dims
        // the title (text2) and tag and time (goldDim).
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
        // Without a tag the row starts directly with the time caption, so rows with and without
        // tags do not line up.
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
        // The time caption takes tagForeground, which falls back to foreground when the caller
        // gives none.
        PixelCaption(start, pixelSize = 2.5.dp, gap = 0.5.dp, color = tagForeground)
        // weight(1f) gives the title whatever width is left after the captions, so a long title is
        // cut to one ellipsized line instead of pushing the row wider.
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

/**
 * The selected flag switches the fill, the 1 dp border and the text colour together.
 */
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

/**
 * True only for a key-down whose native key code matches. The matching key-up returns false, so a
 * single press is counted once; for example, pressing and releasing one arrow key yields true and
 * then false.
 */
private fun androidx.compose.ui.input.key.KeyEvent.isDpad(keyCode: Int): Boolean {
    return type == KeyEventType.KeyDown &&
        nativeKeyEvent.keyCode == keyCode
}

/**
 * A native repeat count of 0 marks the first down event. Holding the key produces further events
 * with counts 1, 2 and so on, and for those this returns false.
 */
private val androidx.compose.ui.input.key.KeyEvent.isInitial: Boolean
    get() = nativeKeyEvent.repeatCount == 0
