package com.melsazo.app

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Right-pointing arrow: a horizontal shaft with two head strokes meeting at its tip.
@Composable
fun ForgeGlyphOpen(tint: Color, size: Dp = 16.dp) {
    androidx.compose.foundation.Canvas(modifier = Modifier.size(size)) {
        // Stroke width is in dp, so it stays fixed when the glyph is drawn larger.
        val stroke = 1.7.dp.toPx()
        // this.size is the canvas size in pixels; a bare size would resolve to the Dp parameter,
        // which shadows it.
        val start = Offset(x = this.size.width * 0.18f, y = this.size.height * 0.5f)
        val center = Offset(x = this.size.width * 0.78f, y = this.size.height * 0.5f)
        drawLine(color = tint, start = start, end = center, strokeWidth = stroke, cap = StrokeCap.Round)
        // Both head strokes end at the shaft tip. At 16dp they start 3.52dp above and below the
        // centre line.
        drawLine(
            color = tint,
            start = Offset(x = this.size.width * 0.56f, y = this.size.height * 0.28f),
            end = center,
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(x = this.size.width * 0.56f, y = this.size.height * 0.72f),
            end = center,
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}

// Three horizontal dots centred vertically.
@Composable
fun ForgeGlyphMore(tint: Color, size: Dp = 16.dp) {
    androidx.compose.foundation.Canvas(modifier = Modifier.size(size)) {
        val dot = 1.6.dp.toPx()
        val center = this.size.height * 0.5f
        // The dot radius stays at 1.6dp whatever the size. Only the spacing grows with width.
        listOf(0.22f, 0.5f, 0.78f).forEach { x ->
            drawCircle(color = tint, radius = dot, center = Offset(this.size.width * x, center))
        }
    }
}
