/*
 * Draws small stateless Compose icons straight onto a Canvas, one composable per cue, each taking
 * a tint, a modifier and a dp size. Every coordinate is a fraction of the canvas width, height or
 * smaller side, so a glyph keeps its shape at any size. Stroke widths are fixed in dp, so the
 * lines stay the same thickness as the glyph grows. The functions share no state and need no call
 * order: each sets the canvas size on the caller's modifier and paints lines, arcs, rects or paths
 * in its one colour.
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Canvas-drawn mini glyphs. These draw the exact cue - a magnifier,
 * descending bars, an arc with arrowhead, a check - at element size with
 * dp strokes. Pure drawScope, no assets, no font.
 */

@Composable
fun ForgeGlyphSearch(tint: Color, modifier: Modifier = Modifier, size: Dp = 16.dp) {
    // The lens centre sits at 43% of each side, with a radius of 32% of the smaller side, so at
    // 16dp the circle has radius 5.12dp around (6.88dp, 6.88dp) and leaves the lower right free
    // for the handle.
    Canvas(modifier.size(size)) {
        val stroke = 1.8.dp.toPx()
        val lens = this.size.minDimension * 0.32f
        val cx = this.size.width * 0.43f
        val cy = this.size.height * 0.43f
        drawCircle(tint, lens, Offset(cx, cy), style = Stroke(width = stroke))
        // Moving both axes by 0.72 of the radius puts the handle's start about 1.02 radii out
        // along the diagonal, just past the lens outline, and the handle then runs to 90% of the
        // width and height.
        val handleStart = Offset(cx + lens * 0.72f, cy + lens * 0.72f)
        drawLine(
            tint,
            handleStart,
            Offset(this@Canvas.size.width * 0.9f, this@Canvas.size.height * 0.9f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}

@Composable
fun ForgeGlyphSort(tint: Color, modifier: Modifier = Modifier, size: Dp = 16.dp) {
    // Three descending bars (largest on top) - "sorted", read at a glance.
    Canvas(modifier.size(size)) {
        val stroke = 1.8.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        // Each pair is a vertical position and an end point as fractions of the canvas, and every
        // bar starts at 12% of the width.
        val bars = listOf(0.26f to 0.86f, 0.50f to 0.64f, 0.74f to 0.42f)
        bars.forEach { (y, len) ->
            val yPx = h * y
            // The added and subtracted 0.12 cancel, so each bar ends at w * len: at 16dp the top
            // bar runs from 1.92dp to 13.76dp and the bottom bar ends at 6.72dp.
            drawLine(
                tint,
                start = Offset(w * 0.12f, yPx),
                end = Offset(w * (len + 0.12f - 0.12f), yPx),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
fun ForgeGlyphRefresh(tint: Color, modifier: Modifier = Modifier, size: Dp = 16.dp) {
    // 290-degree arc with a filled arrowhead at the opening - "refresh".
    Canvas(modifier.size(size)) {
        val stroke = 1.8.dp.toPx()
        // The inset is 6% of the smaller side plus the stroke width, which keeps the stroke inside
        // the canvas; at 16dp it is 0.96dp + 1.8dp = 2.76dp, leaving an arc box of 10.48dp.
        val rect = this.size.minDimension * 0.06f + stroke
        // Angles run clockwise from three o'clock, so the arc starts at -60 degrees, up and to the
        // right, and ends at 230 degrees, which leaves a 70-degree gap across the top.
        drawArc(
            color = tint,
            startAngle = -60f,
            sweepAngle = 290f,
            useCenter = false,
            topLeft = Offset(rect, rect),
            size = Size(this.size.width - rect * 2, this.size.height - rect * 2),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        val w = this.size.width
        val h = this.size.height
        // The arrowhead is a closed, filled triangle in the upper right, placed by fixed fractions
        // of the canvas rather than by the arc's radius, so it does not move with the inset.
        val arrow = androidx.compose.ui.graphics.Path().apply {
            moveTo(w * 0.70f, h * 0.02f)
            lineTo(w * 0.94f, h * 0.24f)
            lineTo(w * 0.62f, h * 0.34f)
            close()
        }
        drawPath(arrow, tint)
    }
}

@Composable
fun ForgeGlyphCheck(
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    strokeWidth: Dp = 2.dp,
) {
    // Open check stroke - "done".
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // The path is left open, so only two strokes are drawn, and the round caps and joins
        // soften the ends and the bend at (42%, 74%).
        val tick = androidx.compose.ui.graphics.Path().apply {
            moveTo(w * 0.18f, h * 0.52f)
            lineTo(w * 0.42f, h * 0.74f)
            lineTo(w * 0.84f, h * 0.28f)
        }
        // Here the stroke width comes from a parameter, default 2dp, and is converted to pixels at
        // draw time.
        drawPath(
            tick,
            tint,
            style = Stroke(width = strokeWidth.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

@Composable
fun ForgeGlyphGrid(tint: Color, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // 2x2 squares - grid view.
    Canvas(modifier.size(size)) {
        val stroke = 1.6.dp.toPx()
        // In this code gap is the side of each square slot and cell is the space between slots: at
        // 14dp cell is 1.96dp and gap is 6.02dp, so the squares start at 0.8dp and 8.8dp with
        // sides of 4.42dp.
        val cell = this.size.width * 0.14f
        val gap = (this.size.width - cell) / 2f
        for (row in 0..1) for (col in 0..1) {
            // A stroke straddles the rect edge, so shifting by half a stroke and shrinking by a
            // whole stroke keeps each outline inside its slot.
            drawRoundRect(
                tint,
                topLeft = Offset(col * (gap + cell) + stroke / 2f, row * (gap + cell) + stroke / 2f),
                size = Size(gap - stroke, gap - stroke),
                cornerRadius = CornerRadius(stroke),
                style = Stroke(width = stroke),
            )
        }
    }
}

@Composable
fun ForgeGlyphPlay(tint: Color, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height
        // A closed triangle pointing right, spanning 26% to 86% of the width, drawn as an outline
        // with rounded corners.
        val play = androidx.compose.ui.graphics.Path().apply {
            moveTo(w * 0.26f, h * 0.14f)
            lineTo(w * 0.86f, h * 0.5f)
            lineTo(w * 0.26f, h * 0.86f)
            close()
        }
        drawPath(play, tint, style = Stroke(width = 1.6.dp.toPx(), join = StrokeJoin.Round))
    }
}

@Composable
fun ForgeGlyphImageOff(tint: Color, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // Frame + diagonal slash - "image off".
    Canvas(modifier.size(size)) {
        val stroke = 1.4.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        // The frame is inset by one stroke at the sides and spans 16% to 84% of the height, so it
        // reads as a landscape picture.
        drawRoundRect(
            tint,
            topLeft = Offset(stroke, h * 0.16f),
            size = Size(w - stroke * 2, h * 0.68f),
            cornerRadius = CornerRadius(stroke * 2),
            style = Stroke(width = stroke),
        )
        // The slash runs nearly corner to corner, past the top and bottom of the frame.
        drawLine(tint, Offset(w * 0.08f, h * 0.06f), Offset(w * 0.92f, h * 0.94f),
            strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

@Composable
fun ForgeGlyphInProgress(tint: Color, modifier: Modifier = Modifier, size: Dp = 12.dp) {
    // Half-filled ring - "in progress".
    Canvas(modifier.size(size)) {
        val stroke = 1.4.dp.toPx()
        // Taking off half the stroke puts the ring's outer edge on the canvas bound, and
        // drawCircle centres the ring on the canvas by default.
        val r = this.size.minDimension / 2f - stroke / 2f
        drawCircle(tint, r, style = Stroke(width = stroke))
        val topLeft = Offset(stroke, stroke)
        // This filled half-disc runs clockwise from twelve to six o'clock and covers the right
        // half; its box is inset by a whole stroke, so on a square canvas it meets the ring's
        // inner edge, for example radius 4.6dp inside a 5.3dp ring at 12dp.
        drawArc(tint, startAngle = -90f, sweepAngle = 180f, useCenter = true,
            topLeft = topLeft, size = Size(this.size.width - stroke * 2, this.size.height - stroke * 2))
    }
}

@Composable
fun ForgeGlyphTuned(color: Color, modifier: Modifier = Modifier, size: Dp = 12.dp) {
    // A dot with two arcs on each side - "on air", the channel that is tuned.
    Canvas(modifier.size(size)) {
        val stroke = 1.4.dp.toPx()
        // The dot radius is 12% of the smaller side, 1.44dp at the 12dp default.
        drawCircle(color, this.size.minDimension * 0.12f, center)
        // The arcs share the dot's centre; each side sweeps 70 degrees around the horizontal.
        listOf(0.30f, 0.46f).forEach { fraction ->
            val radius = this.size.minDimension * fraction
            // At 12dp the arc radii are 3.6dp and 5.52dp; the 145-degree start is -35 plus 180,
            // which mirrors the right arc onto the left.
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arcSize = Size(radius * 2, radius * 2)
            drawArc(color, startAngle = -35f, sweepAngle = 70f, useCenter = false, topLeft = topLeft,
                size = arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round))
            drawArc(color, startAngle = 145f, sweepAngle = 70f, useCenter = false, topLeft = topLeft,
                size = arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round))
        }
    }
}

@Composable
fun ForgeGlyphExpand(tint: Color, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // Four corner brackets - "full screen".
    Canvas(modifier.size(size)) {
        val stroke = 1.6.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        // The arms are 32% of the smaller side, 4.48dp at 14dp, and the corners sit one stroke in
        // so the round caps stay on the canvas.
        val arm = this.size.minDimension * 0.32f
        val inset = stroke
        // Each corner: the point on the edge, then the horizontal and vertical arm from it.
        listOf(
            Offset(inset, inset) to Offset(1f, 1f),
            Offset(w - inset, inset) to Offset(-1f, 1f),
            Offset(inset, h - inset) to Offset(1f, -1f),
            Offset(w - inset, h - inset) to Offset(-1f, -1f),
        ).forEach { (corner, direction) ->
            drawLine(tint, corner, Offset(corner.x + arm * direction.x, corner.y), strokeWidth = stroke, cap = StrokeCap.Round)
            // Each direction component is ±1 and points its arm into the canvas, so the top-right
            // corner's horizontal arm runs left and its vertical arm runs down.
            drawLine(tint, corner, Offset(corner.x, corner.y + arm * direction.y), strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}

@Composable
fun ForgeGlyphGuide(tint: Color, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // A channel column beside three programme rows of different lengths - "guide".
    Canvas(modifier.size(size)) {
        val stroke = 1.6.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        // Each pair is a row height and the end of that row's programme line: rows at 22%, 50% and
        // 78% end at 92%, 70% and 84% of the width.
        listOf(0.22f to 0.92f, 0.5f to 0.7f, 0.78f to 0.84f).forEach { (y, end) ->
            drawLine(tint, Offset(w * 0.08f, h * y), Offset(w * 0.2f, h * y), strokeWidth = stroke, cap = StrokeCap.Round)
            // The short stub from 8% to 20% forms the channel column, and the space up to 38%
            // keeps it apart from the programme line.
            drawLine(tint, Offset(w * 0.38f, h * y), Offset(w * end, h * y), strokeWidth = stroke, cap = StrokeCap.Round)
        }
    }
}
