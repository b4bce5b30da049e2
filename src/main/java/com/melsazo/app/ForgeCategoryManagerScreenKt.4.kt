package com.melsazo.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun ActionGlyph(action: ForgeCategoryAction, tint: Color) {
    when (action) {
        ForgeCategoryAction.Rename    -> ForgeGlyphPencil(tint)
        ForgeCategoryAction.RestoreName -> ForgeGlyphRefresh(tint, size = 16.dp)
        ForgeCategoryAction.Pin       -> ForgeGlyphPin(tint)
        // Unpin reuses the Pin glyph unchanged, so the two actions look identical.
        ForgeCategoryAction.Unpin     -> ForgeGlyphPin(tint)
        // Hide draws the open eye and Restore the closed one; swapping the flags swaps the icons.
        ForgeCategoryAction.Hide      -> ForgeTvEyeIcon(visible = true,  tint = tint, size = 18.dp)
        ForgeCategoryAction.Restore   -> ForgeTvEyeIcon(visible = false, tint = tint, size = 18.dp)
        // Up and down chevrons stacked vertically
        ForgeCategoryAction.Move      -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Two 10dp chevrons stack to a 20dp-tall glyph, taller than the other icons.
            ForgeGlyphChevron(pointingUp = true,  tint = tint, size = 10.dp)
            ForgeGlyphChevron(pointingUp = false, tint = tint, size = 10.dp)
        }
    }
}

@Composable
private fun ForgeGlyphPin(tint: Color, size: Dp = 15.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val stroke = 1.7f.dp.toPx()
        // Points are fractions of the canvas, so the shape scales with size while the stroke stays
        // 1.7dp.
        val w = this.size.width
        val h = this.size.height
        val head = Path().apply {
            moveTo(w * 0.30f, h * 0.10f)
            lineTo(w * 0.70f, h * 0.10f)
            lineTo(w * 0.64f, h * 0.42f)
            lineTo(w * 0.80f, h * 0.60f)
            lineTo(w * 0.20f, h * 0.60f)
            lineTo(w * 0.36f, h * 0.42f)
            close()
        }
        drawPath(head, color = tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
        // The needle starts at the head's base (0.60h), so the two shapes join.
        drawLine(tint, Offset(w * 0.50f, h * 0.60f), Offset(w * 0.50f, h * 0.94f), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

@Composable
private fun ForgeGlyphLock(tint: Color, size: Dp = 14.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val stroke = 1.6f.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        drawRoundRect(
            tint,
            topLeft = Offset(w * 0.18f, h * 0.44f),
            size = Size(w * 0.64f, h * 0.48f),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(width = stroke)
        )
        // Start 180° with sweep 180° draws the upper half of the oval. The oval spans 0.10h to
        // 0.72h, so the shackle legs end at 0.41h, 0.03h above the body top at 0.44h. At 14dp that
        // gap is 0.42dp, which the 0.8dp round caps cover.
        drawArc(
            tint,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.32f, h * 0.10f),
            size = Size(w * 0.36f, h * 0.62f),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
    }
}

@Composable
private fun ForgeGlyphPencil(tint: Color, size: Dp = 16.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val stroke = 1.7f.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        val body = Path().apply {
            moveTo(w * 0.16f, h * 0.84f)
            lineTo(w * 0.22f, h * 0.62f)
            lineTo(w * 0.66f, h * 0.18f)
            lineTo(w * 0.82f, h * 0.34f)
            lineTo(w * 0.38f, h * 0.78f)
            close()
        }
        drawPath(body, color = tint, style = Stroke(width = stroke, join = StrokeJoin.Round))
    }
}
