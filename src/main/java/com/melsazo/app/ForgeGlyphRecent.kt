/*
 * Draws a small clock icon in one tint: a stroked ring and two round-capped hands from its centre,
 * scaled to size.
 */
package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ForgeGlyphRecent(tint: Color, modifier: Modifier = Modifier, size: Dp = 14.dp) {
    // A clock face with its hands at ten past - "recently watched".
    Canvas(modifier.size(size)) {
        val stroke = 1.5.dp.toPx()
        // Half the stroke is taken off so the ring, drawn centred on its path, stays inside the
        // canvas; at the default 14 dp the radius is 6.25 dp.
        val radius = this.size.minDimension / 2f - stroke / 2f
        drawCircle(tint, radius, center, style = Stroke(width = stroke))
        // Hand lengths are fractions of the radius, so they scale with size; the upward hand is
        // the longer.
        drawLine(tint, center, Offset(center.x, center.y - radius * 0.58f), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(tint, center, Offset(center.x + radius * 0.42f, center.y), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}
