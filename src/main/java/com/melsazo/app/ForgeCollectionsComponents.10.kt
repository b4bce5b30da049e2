package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// This file holds a slice of the icon-drawing code: three glyph composables
// (edit, trash and move) that each paint a simple stroked outline on a canvas.
@Composable
fun ForgeGlyphEdit(tint: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        // The stroke stays 1.7dp at any glyph size, so larger glyphs draw relatively thinner
        // lines.
        val sw = 1.7.dp.toPx()
        // this.size is the canvas size in pixels. A bare size would be the Dp parameter that
        // shadows it.
        val w = this.size.width
        val h = this.size.height
        val path = Path().apply {
            moveTo(w * 0.16f, h * 0.84f)
            lineTo(w * 0.22f, h * 0.62f)
            lineTo(w * 0.66f, h * 0.18f)
            lineTo(w * 0.82f, h * 0.34f)
            lineTo(w * 0.38f, h * 0.78f)
            // close() draws the last edge back to the tip, completing the pencil outline.
            close()
        }
        drawPath(
            path = path,
            color = tint,
            style = Stroke(
                width = sw,
                cap = StrokeCap.Butt,
                join = StrokeJoin.Round,
            )
        )
    }
}

@Composable
fun ForgeGlyphTrash(tint: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        val sw = 1.7.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        drawLine(tint, Offset(w * 0.16f, h * 0.26f), Offset(w * 0.84f, h * 0.26f), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.4f, h * 0.14f), Offset(w * 0.6f, h * 0.14f), sw, StrokeCap.Round)
        // The body is left open at the top, where the lid line at 26% height stands in for it,
        // just above the walls starting at 30%.
        val path = Path().apply {
            moveTo(w * 0.24f, h * 0.3f)
            lineTo(w * 0.3f, h * 0.88f)
            lineTo(w * 0.7f, h * 0.88f)
            lineTo(w * 0.76f, h * 0.3f)
        }
        drawPath(path, tint, style = Stroke(width = sw, cap = StrokeCap.Butt, join = StrokeJoin.Round))
    }
}

@Composable
fun ForgeGlyphMove(tint: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        val sw = 1.7.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val cy = h / 2f
        // arm comes from the width but is also used as a vertical offset, so the arrowheads sit at
        // 45 degrees only because Modifier.size makes the canvas square. At 16dp it is 2.24dp.
        val arm = w * 0.14f
        // Vertical shaft
        drawLine(tint, Offset(cx, h * 0.10f), Offset(cx, h * 0.90f), sw, StrokeCap.Round)
        // Horizontal shaft
        drawLine(tint, Offset(w * 0.10f, cy), Offset(w * 0.90f, cy), sw, StrokeCap.Round)
        // Arrowheads at each end.
        drawLine(tint, Offset(cx - arm, h * 0.10f + arm), Offset(cx, h * 0.10f), sw, StrokeCap.Round)
        drawLine(tint, Offset(cx + arm, h * 0.10f + arm), Offset(cx, h * 0.10f), sw, StrokeCap.Round)
        drawLine(tint, Offset(cx - arm, h * 0.90f - arm), Offset(cx, h * 0.90f), sw, StrokeCap.Round)
        drawLine(tint, Offset(cx + arm, h * 0.90f - arm), Offset(cx, h * 0.90f), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.10f + arm, cy - arm), Offset(w * 0.10f, cy), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.10f + arm, cy + arm), Offset(w * 0.10f, cy), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.90f - arm, cy - arm), Offset(w * 0.90f, cy), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.90f - arm, cy + arm), Offset(w * 0.90f, cy), sw, StrokeCap.Round)
    }
}
