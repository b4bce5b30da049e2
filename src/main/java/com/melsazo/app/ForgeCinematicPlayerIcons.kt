/*
 * Picks a glyph for each player action and draws most glyphs as vector shapes on a Compose Canvas.
 * cinematicGlyph turns an action plus the playing and selected flags into a CinematicGlyph.
 * CinematicPlayerIcon sends Back and both hearts to separate icon composables and hands every
 * other glyph to drawGlyph. drawGlyph describes shapes on a 24-unit grid, and the scaled helpers
 * multiply each coordinate by the per-unit factor s before calling DrawScope, so one shape
 * definition fits any icon size.
 */
package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The playing flag only affects PlayPause and the selected flag only affects Favorite. Subtitles
 * and SubtitleStyle share one glyph, as do PictureMode and VideoQuality. This when is an
 * expression with no else branch, so each new CinematicAction needs its own branch here.
 */
fun cinematicGlyph(action: CinematicAction, playing: Boolean, selected: Boolean = false): CinematicGlyph = when (action) {
    // Shows the action a press would perform: Pause while playing, Play while stopped.
    CinematicAction.PlayPause -> if (playing) CinematicGlyph.Pause else CinematicGlyph.Play
    CinematicAction.SeekBack -> CinematicGlyph.Rewind
    CinematicAction.SeekForward -> CinematicGlyph.Forward
    CinematicAction.PreviousEpisode -> CinematicGlyph.PreviousEpisode
    CinematicAction.NextEpisode -> CinematicGlyph.NextEpisode
    CinematicAction.SignalRail -> CinematicGlyph.Rail
    CinematicAction.PreviousChannel -> CinematicGlyph.Swap
    CinematicAction.Guide -> CinematicGlyph.Guide
    CinematicAction.Audio -> CinematicGlyph.Audio
    CinematicAction.Subtitles, CinematicAction.SubtitleStyle -> CinematicGlyph.Subtitles
    CinematicAction.Settings -> CinematicGlyph.Settings
    CinematicAction.PictureMode, CinematicAction.VideoQuality -> CinematicGlyph.Picture
    CinematicAction.Speed -> CinematicGlyph.Speed
    CinematicAction.Diagnostics -> CinematicGlyph.Diagnostics
    CinematicAction.Favorite -> if (selected) CinematicGlyph.HeartFilled else CinematicGlyph.Heart
    CinematicAction.Back -> CinematicGlyph.Back
    CinematicAction.Retry -> CinematicGlyph.Retry
}

@Composable
fun CinematicPlayerIcon(
    glyph: CinematicGlyph,
    tint: Color,
    size: Dp = 22.dp,
    modifier: Modifier = Modifier,
) {
    // Back and the hearts come from their own composables, and the early return keeps the Canvas
    // from drawing them as well. The requested size is passed through as iconSize.
    if (glyph == CinematicGlyph.Back) {
        ForgeTvBackIcon(tint = tint, modifier = modifier, iconSize = size)
        return
    }
    if (glyph == CinematicGlyph.Heart || glyph == CinematicGlyph.HeartFilled) {
        ForgeTvHeartIcon(filled = glyph == CinematicGlyph.HeartFilled, tint = tint, modifier = modifier, iconSize = size)
        return
    }
    // The canvas is a square of the requested size, 22.dp unless the caller gives one.
    Canvas(modifier = modifier.size(size)) {
        drawGlyph(glyph, tint)
    }
}

// Glyph coordinates are laid out on a 24-unit grid and scaled to the canvas.
private fun DrawScope.drawGlyph(glyph: CinematicGlyph, tint: Color) {
    // Pixels per grid unit, based on the shorter side, so glyphs keep their shape on a non-square
    // canvas and sit against its top-left corner. Example: a 66 px canvas gives s = 2.75, so grid
    // point 12 lands at 33 px, the centre.
    val s = size.minDimension / 24f
    // One stroke is shared by all outlined shapes, 1.8 units wide (4.95 px when s = 2.75), so line
    // weight grows with icon size.
    val stroke = Stroke(width = 1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (glyph) {
        // With fill = true, drawPathScaled ignores the stroke and paints the closed triangle
        // solid.
        CinematicGlyph.Play -> drawPathScaled(tint, stroke, fill = true) {
            moveScaled(s, 7.5f, 5f)
            lineScaled(s, 19f, 12f)
            lineScaled(s, 7.5f, 19f)
            close()
        }
        CinematicGlyph.Pause -> {
            // These drawRoundRect calls set no style, so they use the default fill. The two bars
            // span x 6.5 to 10.1 and 13.9 to 17.5, leaving a 3.8-unit gap around the centre line.
            drawRoundRect(tint, offsetOf(s, 6.5f, 5f), Size(3.6f * s, 14f * s), CornerRadius(1.2f * s))
            drawRoundRect(tint, offsetOf(s, 13.9f, 5f), Size(3.6f * s, 14f * s), CornerRadius(1.2f * s))
        }
        CinematicGlyph.Rewind -> {
            // Two solid triangles point left and meet at the shared vertex x = 12. Forward draws
            // the mirror image.
            drawPathScaled(tint, stroke, fill = true) {
                moveScaled(s, 12f, 6.5f)
                lineScaled(s, 4f, 12f)
                lineScaled(s, 12f, 17.5f)
                close()
            }
            drawPathScaled(tint, stroke, fill = true) {
                moveScaled(s, 20f, 6.5f)
                lineScaled(s, 12f, 12f)
                lineScaled(s, 20f, 17.5f)
                close()
            }
        }
        CinematicGlyph.Forward -> {
            drawPathScaled(tint, stroke, fill = true) {
                moveScaled(s, 4f, 6.5f)
                lineScaled(s, 12f, 12f)
                lineScaled(s, 4f, 17.5f)
                close()
            }
            drawPathScaled(tint, stroke, fill = true) {
                moveScaled(s, 12f, 6.5f)
                lineScaled(s, 20f, 12f)
                lineScaled(s, 12f, 17.5f)
                close()
            }
        }
        CinematicGlyph.PreviousEpisode -> {
            // A left-pointing triangle with an end bar at x = 6.5. NextEpisode mirrors it, with
            // its bar at x = 17.5.
            drawPathScaled(tint, stroke, fill = true) {
                moveScaled(s, 18f, 6f)
                lineScaled(s, 9f, 12f)
                lineScaled(s, 18f, 18f)
                close()
            }
            drawLineScaled(tint, stroke, s, 6.5f, 6f, 6.5f, 18f)
        }
        CinematicGlyph.NextEpisode -> {
            drawPathScaled(tint, stroke, fill = true) {
                moveScaled(s, 6f, 6f)
                lineScaled(s, 15f, 12f)
                lineScaled(s, 6f, 18f)
                close()
            }
            drawLineScaled(tint, stroke, s, 17.5f, 6f, 17.5f, 18f)
        }
        CinematicGlyph.Rail -> {
            // The frame covers x 3.5 to 20.5 and y 4.5 to 19.5. The divider at x = 9 runs its full
            // height, and three list lines sit to its right, the last one shorter.
            drawRoundRectScaled(tint, s, stroke, 3.5f, 4.5f, 17f, 15f, 2.5f)
            drawLineScaled(tint, stroke, s, 9f, 4.5f, 9f, 19.5f)
            drawLineScaled(tint, stroke, s, 12f, 9f, 17f, 9f)
            drawLineScaled(tint, stroke, s, 12f, 12f, 17f, 12f)
            drawLineScaled(tint, stroke, s, 12f, 15f, 15f, 15f)
        }
        CinematicGlyph.Swap -> {
            // Two opposed arrows. Their heads are open stroked paths with no close(), so each is
            // drawn as a chevron.
            drawLineScaled(tint, stroke, s, 5f, 8.5f, 18f, 8.5f)
            drawPathScaled(tint, stroke) {
                moveScaled(s, 14.5f, 5f)
                lineScaled(s, 18f, 8.5f)
                lineScaled(s, 14.5f, 12f)
            }
            drawLineScaled(tint, stroke, s, 19f, 15.5f, 6f, 15.5f)
            drawPathScaled(tint, stroke) {
                moveScaled(s, 9.5f, 12f)
                lineScaled(s, 6f, 15.5f)
                lineScaled(s, 9.5f, 19f)
            }
        }
        CinematicGlyph.Guide -> {
            // Same frame as Rail, split by two full-width rows and one column starting below the
            // top row.
            drawRoundRectScaled(tint, s, stroke, 3.5f, 4.5f, 17f, 15f, 2.5f)
            drawLineScaled(tint, stroke, s, 3.5f, 9.5f, 20.5f, 9.5f)
            drawLineScaled(tint, stroke, s, 3.5f, 14.5f, 20.5f, 14.5f)
            drawLineScaled(tint, stroke, s, 10f, 9.5f, 10f, 19.5f)
        }
        CinematicGlyph.Audio -> {
            // A closed outline of the speaker body. The two waves are arcs centred at (13, 12)
            // with radii 3.5 and 7. Compose measures angles clockwise from 3 o'clock, so the range
            // -50° to +50° faces right.
            drawPathScaled(tint, stroke) {
                moveScaled(s, 4f, 9.5f)
                lineScaled(s, 7.5f, 9.5f)
                lineScaled(s, 12f, 5.5f)
                lineScaled(s, 12f, 18.5f)
                lineScaled(s, 7.5f, 14.5f)
                lineScaled(s, 4f, 14.5f)
                close()
            }
            drawArcScaled(tint, s, stroke, 13f, 12f, 3.5f, -50f, 100f)
            drawArcScaled(tint, s, stroke, 13f, 12f, 7f, -50f, 100f)
        }
        CinematicGlyph.Subtitles -> {
            drawRoundRectScaled(tint, s, stroke, 3f, 5f, 18f, 14f, 3f)
            drawLineScaled(tint, stroke, s, 6.5f, 12f, 10.5f, 12f)
            drawLineScaled(tint, stroke, s, 12.5f, 12f, 17.5f, 12f)
            drawLineScaled(tint, stroke, s, 6.5f, 15.5f, 14f, 15.5f)
        }
        CinematicGlyph.Settings -> {
            drawLineScaled(tint, stroke, s, 4f, 7f, 20f, 7f)
            drawLineScaled(tint, stroke, s, 4f, 12f, 20f, 12f)
            drawLineScaled(tint, stroke, s, 4f, 17f, 20f, 17f)
            // Each filled knob, 2.4 units in radius, covers its slider line at a different x.
            listOf(9f to 7f, 15f to 12f, 7.5f to 17f).forEach { (x, y) ->
                drawCircle(tint, radius = 2.4f * s, center = offsetOf(s, x, y))
            }
        }
        CinematicGlyph.Picture -> {
            // Four open L-shaped corner brackets surround a small stroked rectangle spanning x 8
            // to 16 and y 9 to 15.
            drawPathScaled(tint, stroke, fill = false) {
                moveScaled(s, 4f, 9f)
                lineScaled(s, 4f, 5f)
                lineScaled(s, 8f, 5f)
            }
            drawPathScaled(tint, stroke, fill = false) {
                moveScaled(s, 16f, 5f)
                lineScaled(s, 20f, 5f)
                lineScaled(s, 20f, 9f)
            }
            drawPathScaled(tint, stroke, fill = false) {
                moveScaled(s, 20f, 15f)
                lineScaled(s, 20f, 19f)
                lineScaled(s, 16f, 19f)
            }
            drawPathScaled(tint, stroke, fill = false) {
                moveScaled(s, 8f, 19f)
                lineScaled(s, 4f, 19f)
                lineScaled(s, 4f, 15f)
            }
            drawRoundRectScaled(tint, s, stroke, 8f, 9f, 8f, 6f, 1.2f)
        }
        CinematicGlyph.Speed -> {
            // The arc starts at 160° and sweeps 220° clockwise to 380°, which is 20°. It passes
            // over the top and leaves the gap at the bottom. The needle runs from the hub up and
            // to the right.
            drawArcScaled(tint, s, stroke, 12f, 14f, 8f, 160f, 220f)
            drawLineScaled(tint, stroke, s, 12f, 14f, 16f, 9.5f)
            drawCircle(tint, radius = 1.4f * s, center = offsetOf(s, 12f, 14f))
        }
        CinematicGlyph.Diagnostics -> drawPathScaled(tint, stroke, fill = false) {
            // An open polyline forming a pulse trace, baseline at y = 12.5 and peaks at 6 and 18.
            moveScaled(s, 3f, 12.5f)
            lineScaled(s, 7f, 12.5f)
            lineScaled(s, 9.5f, 6f)
            lineScaled(s, 13.5f, 18f)
            lineScaled(s, 16f, 12.5f)
            lineScaled(s, 21f, 12.5f)
        }
        CinematicGlyph.Retry -> {
            // The arc runs from 300° through the bottom to 240°, leaving a 60° gap at the top. The
            // arrow corner is a separate open path at the upper right.
            drawArcScaled(tint, s, stroke, 12f, 12f, 7.5f, 300f, 300f)
            drawPathScaled(tint, stroke, fill = false) {
                moveScaled(s, 19.5f, 4.5f)
                lineScaled(s, 19.5f, 9f)
                lineScaled(s, 15f, 9f)
            }
        }
        // cinematicGlyph never returns Check or Alert, so these only appear when a caller passes
        // the glyph directly.
        CinematicGlyph.Check -> drawPathScaled(tint, stroke, fill = false) {
            moveScaled(s, 5f, 12.5f)
            lineScaled(s, 10f, 17f)
            lineScaled(s, 19f, 7f)
        }
        // The triangle outline is closed. The dot's centre sits below the end of the stem.
        CinematicGlyph.Alert -> {
            drawPathScaled(tint, stroke, fill = false) {
                moveScaled(s, 12f, 3.5f)
                lineScaled(s, 21f, 19.5f)
                lineScaled(s, 3f, 19.5f)
                close()
            }
            drawLineScaled(tint, stroke, s, 12f, 9.5f, 12f, 14f)
            drawCircle(tint, radius = 1.1f * s, center = offsetOf(s, 12f, 16.8f))
        }
        // Nothing is drawn for these glyphs, because CinematicPlayerIcon returns before calling
        // drawGlyph for them.
        CinematicGlyph.Back, CinematicGlyph.Heart, CinematicGlyph.HeartFilled -> Unit
    }
}

/**
 * Only the stroke width is used. The cap is always Round, and the join does not apply to a single
 * line.
 */
private fun DrawScope.drawLineScaled(color: Color, stroke: Stroke, s: Float, x1: Float, y1: Float, x2: Float, y2: Float) {
    drawLine(color, offsetOf(s, x1, y1), offsetOf(s, x2, y2), stroke.width, StrokeCap.Round)
}

/**
 * A new Path is built on each call. Fill paints the path solid, and the default outlines it with
 * the shared stroke.
 */
private fun DrawScope.drawPathScaled(color: Color, stroke: Stroke, fill: Boolean = false, block: Path.() -> Unit) {
    val path = Path().apply(block)
    drawPath(path, color, style = if (fill) Fill else stroke)
}

/**
 * Scales the grid point by s, the same way offsetOf does.
 */
private fun Path.moveScaled(s: Float, x: Float, y: Float) = moveTo(x * s, y * s)
private fun Path.lineScaled(s: Float, x: Float, y: Float) = lineTo(x * s, y * s)

/**
 * x and y give the top-left corner and w and h the size, all in grid units. The rectangle is
 * always outlined, never filled.
 */
private fun DrawScope.drawRoundRectScaled(color: Color, s: Float, stroke: Stroke, x: Float, y: Float, w: Float, h: Float, radius: Float) {
    drawRoundRect(color, offsetOf(s, x, y), Size(w * s, h * s), CornerRadius(radius * s), style = stroke)
}

/**
 * Turns a centre and radius into the bounding box drawArc expects. For example, centre (13, 12)
 * with radius 7 gives top-left (6, 5) and a 14-unit square. useCenter = false draws only the
 * curve, with no wedge.
 */
private fun DrawScope.drawArcScaled(color: Color, s: Float, stroke: Stroke, centerX: Float, centerY: Float, radius: Float, startAngle: Float, sweepAngle: Float) {
    drawArc(
        color = color,
        startAngle = startAngle,
        sweepAngle = sweepAngle,
        useCenter = false,
        topLeft = offsetOf(s, centerX - radius, centerY - radius),
        size = Size(radius * 2f * s, radius * 2f * s),
        style = stroke,
    )
}

/**
 * Maps a grid point to pixels; with s = 2.75, (12, 14) becomes (33, 38.5).
 */
private fun offsetOf(s: Float, x: Float, y: Float): Offset = Offset(x * s, y * s)
