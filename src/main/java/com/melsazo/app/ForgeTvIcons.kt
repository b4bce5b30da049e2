/*
 * Draws the Forge TV vector icons on a Compose Canvas and builds the small state badges that sit
 * on movie and series posters. The two builder functions turn per-title user state and a
 * WatchedState into a PosterBadgeState. ForgeTvPosterStateBadges reads that state to choose
 * between ForgeTvHeartIcon and ForgeTvEyeIcon, and WatchedState.forgeTvColor colours the eye. Each
 * icon sizes its own Canvas and places every point as a fraction of the canvas width and height,
 * so a shape scales with the requested size. ForgeTvIconButton wraps any of these icons in a
 * focusable, clickable tile whose look follows its own focus state.
 */
package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.melsazo.app.shared.preferences.series.SeriesUserState
import com.melsazo.app.shared.preferences.vod.VodMovieUserState
import com.melsazo.app.shared.preferences.vod.WatchedState

/**
 * Treats a null user state, or one whose favorite is not true, as false, so the favorite slot is
 * never null here. Because the watchedState parameter is non-null as well, a badge built by this
 * function always shows both icons.
 */
internal fun moviePosterBadgeState(
    userState: VodMovieUserState?,
    watchedState: WatchedState,
): PosterBadgeState = PosterBadgeState(
    favorite = userState?.favorite == true,
    watchedState = watchedState,
)

/**
 * Follows the same rules as moviePosterBadgeState but reads SeriesUserState, so movie and series
 * posters produce identical badges.
 */
internal fun seriesPosterBadgeState(
    userState: SeriesUserState?,
    watchedState: WatchedState,
): PosterBadgeState = PosterBadgeState(
    favorite = userState?.favorite == true,
    watchedState = watchedState,
)

/**
 * Picks the tint for the eye badge: the plain text colour for Unwatched, the warning colour for
 * InProgress and the watched colour for Watched.
 */
internal fun WatchedState.forgeTvColor(): Color = when (this) {
    WatchedState.Unwatched -> ForgeTvColors.textPrimary
    WatchedState.InProgress -> ForgeTvColors.warning
    WatchedState.Watched -> ForgeTvColors.watched
}

@Composable
internal fun ForgeTvRefreshIcon(
    modifier: Modifier = Modifier,
    tint: Color = ForgeTvColors.textPrimary,
) {
    Canvas(
        modifier = modifier.size(16.dp),
    ) {
        val stroke = 1.8.dp.toPx()
        // The arc's bounding box is inset by one stroke width on every side so the line does not
        // clip at the canvas edge. At density 2, the stroke is 3.6px and the canvas is 32px, which
        // leaves a 24.8px box. The arc starts at -45° (upper right) and sweeps 285° clockwise to
        // 240° (upper left), leaving a 75° gap at the top.
        drawArc(
            color = tint,
            startAngle = -45f,
            sweepAngle = 285f,
            useCenter = false,
            topLeft = Offset(stroke, stroke),
            size = Size(size.width - stroke * 2, size.height - stroke * 2),
            style = Stroke(width = stroke),
        )
        // The triangular arrowhead sits at the upper-right end of the arc, which makes the ring
        // read as a circular arrow.
        val head = Path().apply {
            moveTo(size.width * 0.78f, size.height * 0.08f)
            lineTo(size.width * 0.94f, size.height * 0.28f)
            lineTo(size.width * 0.68f, size.height * 0.30f)
            close()
        }
        drawPath(head, tint)
    }
}

@Composable
internal fun ForgeTvPosterStateBadges(
    state: PosterBadgeState,
    modifier: Modifier = Modifier,
) {
    // Draws nothing at all, not even the dark backing, when neither value is present. The row
    // appears once at least one of the two values is set.
    if (state.favorite == null && state.watchedState == null) return

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(ForgeTvColors.background.copy(alpha = 0.78f))
            .padding(horizontal = 4.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null favorite omits the heart entirely. False draws a hollow heart in the text colour,
        // and true draws a filled heart in the favorite colour.
        state.favorite?.let { favorite ->
            ForgeTvHeartIcon(
                filled = favorite,
                tint = if (favorite) ForgeTvColors.favorite else ForgeTvColors.textPrimary,
                iconSize = 13.dp,
            )
        }
        // Only Unwatched draws the struck-through eye. InProgress and Watched both draw an open
        // eye and differ only in colour.
        state.watchedState?.let { watched ->
            ForgeTvEyeIcon(
                closed = watched == WatchedState.Unwatched,
                tint = watched.forgeTvColor(),
                iconSize = 14.dp,
            )
        }
    }
}

@Composable
internal fun ForgeTvIconButton(
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = ForgeTvColors.textPrimary,
    icon: @Composable (Color) -> Unit,
) {
    // Focus is held locally and is not passed in, so each button tracks only its own focus. On
    // focus it switches to the elevated background, a 2dp accent border instead of 1dp, and back
    // again.
    var focused by remember { mutableStateOf(false) }
    // The onFocusChanged modifier comes before clickable so that it observes the focus target that
    // clickable adds after it in the chain.
    Box(
        modifier = modifier
            .size(38.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(ForgeTvShapes.small))
            .background(if (focused) ForgeTvColors.surfaceElevated else ForgeTvColors.surfaceRaised)
            .border(
                width = if (focused) 2.dp else 1.dp,
                color = if (focused) ForgeTvColors.accent else ForgeTvColors.border,
                shape = RoundedCornerShape(ForgeTvShapes.small),
            )
            .semantics {
                this.contentDescription = contentDescription
            }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon always gets the button's tint; focus changes only the tile behind it, not the
        // icon colour.
        icon(tint)
    }
}

@Composable
internal fun ForgeTvBackIcon(
    tint: Color = ForgeTvColors.textPrimary,
    modifier: Modifier = Modifier,
    iconSize: Dp = 26.dp,
) {
    Canvas(
        modifier = modifier.size(iconSize),
    ) {
        val stroke = 2.dp.toPx()
        // All three strokes start from the same point at 18% of the width and half the height. The
        // first is the shaft out to 82%. The other two are the arrowhead arms back to 48% of the
        // width, at 20% and 80% of the height.
        drawLine(tint, Offset(size.width * 0.18f, size.height / 2f), Offset(size.width * 0.82f, size.height / 2f), stroke)
        drawLine(tint, Offset(size.width * 0.18f, size.height / 2f), Offset(size.width * 0.48f, size.height * 0.20f), stroke)
        drawLine(tint, Offset(size.width * 0.18f, size.height / 2f), Offset(size.width * 0.48f, size.height * 0.80f), stroke)
    }
}

@Composable
internal fun ForgeTvHeartIcon(
    filled: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
) {
    Canvas(
        modifier = modifier.size(iconSize),
    ) {
        val stroke = 1.8.dp.toPx()
        val heart = Path().apply {
            // The path starts at the bottom point and runs up the left lobe to the top notch at
            // (0.50, 0.23). It then runs down the right lobe and back to the start, so the shape
            // is mirrored about the vertical centre line.
            moveTo(size.width * 0.50f, size.height * 0.86f)
            cubicTo(
                size.width * 0.42f, size.height * 0.78f,
                size.width * 0.10f, size.height * 0.58f,
                size.width * 0.10f, size.height * 0.31f,
            )
            cubicTo(
                size.width * 0.10f, size.height * 0.10f,
                size.width * 0.35f, size.height * 0.03f,
                size.width * 0.50f, size.height * 0.23f,
            )
            cubicTo(
                size.width * 0.65f, size.height * 0.03f,
                size.width * 0.90f, size.height * 0.10f,
                size.width * 0.90f, size.height * 0.31f,
            )
            cubicTo(
                size.width * 0.90f, size.height * 0.58f,
                size.width * 0.58f, size.height * 0.78f,
                size.width * 0.50f, size.height * 0.86f,
            )
            close()
        }
        // A filled heart ignores the stroke width. Only the outline case uses it.
        if (filled) {
            drawPath(path = heart, color = tint)
        } else {
            drawPath(path = heart, color = tint, style = Stroke(width = stroke))
        }
    }
}

@Composable
internal fun ForgeTvEyeIcon(
    closed: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = 19.dp,
) {
    Canvas(
        modifier = modifier.size(iconSize),
    ) {
        val stroke = 1.7.dp.toPx()
        // Two cubic curves bulge above and below the midline between 8% and 92% of the width,
        // forming an almond outline.
        val outline = Path().apply {
            moveTo(size.width * 0.08f, size.height * 0.50f)
            cubicTo(
                size.width * 0.28f, size.height * 0.16f,
                size.width * 0.72f, size.height * 0.16f,
                size.width * 0.92f, size.height * 0.50f,
            )
            cubicTo(
                size.width * 0.72f, size.height * 0.84f,
                size.width * 0.28f, size.height * 0.84f,
                size.width * 0.08f, size.height * 0.50f,
            )
            close()
        }
        drawPath(outline, tint, style = Stroke(width = stroke))
        // A closed eye adds a diagonal slash from (0.15, 0.16) to (0.85, 0.84) in place of the
        // pupil. An open eye draws a filled pupil whose radius is 12% of the smaller side, which
        // is about 1.7dp at the 14dp badge size.
        if (closed) {
            drawLine(
                tint,
                Offset(size.width * 0.15f, size.height * 0.16f),
                Offset(size.width * 0.85f, size.height * 0.84f),
                stroke,
            )
        } else {
            drawCircle(tint, radius = size.minDimension * 0.12f, center = center)
        }
    }
}

@Composable
internal fun ForgeTvCloseIcon(
    tint: Color = ForgeTvColors.textPrimary,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.size(18.dp),
    ) {
        val stroke = 1.8.dp.toPx()
        // Two diagonals crossing at the centre, inset to 20% on each side.
        drawLine(tint, Offset(size.width * 0.20f, size.height * 0.20f), Offset(size.width * 0.80f, size.height * 0.80f), stroke)
        drawLine(tint, Offset(size.width * 0.80f, size.height * 0.20f), Offset(size.width * 0.20f, size.height * 0.80f), stroke)
    }
}

/**
 * forward points the chevron right; otherwise it points left, as a back cue.
 */
@Composable
internal fun ForgeTvChevronIcon(
    forward: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.size(18.dp),
    ) {
        val stroke = 2.dp.toPx()
        // The two cases are mirror images about the centre. Forward places the tip at 66% and the
        // tail at 38%, and back uses 34% and 62%, so both chevrons span the same 28% of the width.
        val tipX = if (forward) size.width * 0.66f else size.width * 0.34f
        val tailX = if (forward) size.width * 0.38f else size.width * 0.62f
        drawLine(tint, Offset(tailX, size.height * 0.20f), Offset(tipX, size.height / 2f), stroke)
        drawLine(tint, Offset(tipX, size.height / 2f), Offset(tailX, size.height * 0.80f), stroke)
    }
}
