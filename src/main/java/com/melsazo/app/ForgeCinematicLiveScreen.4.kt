package com.melsazo.app

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.melsazo.app.shared.presentation.live.LiveChannelRow
import java.text.NumberFormat

// Radial glow anchored near the top right corner, tinted by the two ambience colors
private fun Modifier.liveAmbience(primary: Color, secondary: Color): Modifier {
    return drawBehind {
        val brush = Brush.radialGradient(
            0.0f to primary.copy(alpha = 0.4f),
            0.5f to secondary.copy(alpha = 0.14f),
            1.0f to Color.Transparent,
            center = Offset(x = size.width * 0.82f, y = size.height * 0.1f),
            radius = size.width * 0.6f
        )
        drawRect(brush = brush)
    }
}

private fun Modifier.liveEdgeFade(canScrollBack: () -> Boolean, topInset: Dp, bottomInset: Dp): Modifier {
    // Offscreen compositing so the DstIn mask only affects this layer's content
    return graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            val height = size.height
            // A zero height would divide by zero in the fractions below.
            if (height <= 0f) return@drawWithContent
            // Fade clears the absolute inset actually used, capped at 40% of the height
            val topFraction = if (canScrollBack()) {
                (topInset.toPx() / height).coerceIn(0f, 0.4f)
            } else {
                0f
            }
            // Each fraction is capped at 0.4, so the two stops never cross; a 48px inset on a
            // 400px height gives 0.12.
            val bottomFraction = (bottomInset.toPx() / height).coerceIn(0f, 0.4f)
            drawRect(
                brush = Brush.verticalGradient(
                    0.0f to (if (topFraction > 0f) Color.Transparent else Color.Black),
                    topFraction to Color.Black,
                    (1f - bottomFraction) to Color.Black,
                    1.0f to Color.Transparent
                ),
                blendMode = BlendMode.DstIn
            )
        }
}

@Composable
private fun LiveListScrollSpec(content: @Composable () -> Unit) {
    // Convert the edge margin to pixels to derive the keep-visible margins
    val density = LocalDensity.current
    val marginPx = with(density) { ListEdgeMargin.toPx() }

    // Inject the keep-visible margin construct into focus scroll requests inside this scope
    val liveSpec = remember(marginPx) { LiveBringIntoView(marginPx) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides liveSpec, content)
}

private fun liveNumberWidth(channels: List<LiveChannelRow>): Dp {
    var highestNumeric = 0
    for (row in channels) {
        val number = row.number ?: continue
        if (number > highestNumeric) {
            highestNumeric = number
        }
    }
    // An empty list, or one with no positive numbers, reserves no number column.
    if (highestNumeric <= 0) return 0.dp
    val digits = highestNumeric.toString().length
    // Width is 7dp per digit plus 2dp, clamped to 14..44dp; a highest number of 1234 gives 4
    // digits, so 30dp.
    return (digits * 7 + 2).coerceIn(14, 44).dp
}

/**
 * Uses the default locale's digit grouping.
 */
private fun formatCount(count: Int): String = NumberFormat.getIntegerInstance().format(count)
