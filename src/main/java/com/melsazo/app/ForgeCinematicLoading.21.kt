/*
 * Draws skeleton placeholders for a loading screen with Jetpack Compose. rememberSkeletonPulse
 * runs one infinite transition whose value, read as State, is handed down to the placeholder
 * composables. Block is the only primitive that draws anything, and it draws a rounded, tinted
 * Spacer. TextLines stacks Blocks vertically, and PillRow lays them out horizontally.
 * ForgeCinematicShapes supplies the corner radii they share.
 */
package com.melsazo.app

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified

/* ===== Shapes ================================================================================= */

// Corner radii shared by the skeleton blocks.
object ForgeCinematicShapes {
    /**
     * The radius 999.dp is larger than half of any block height used here, so RoundedCornerShape
     * clamps it and the block ends become full semicircles.
     */
    val pill = 999.dp
    val card = 14.dp
    val cardLarge = 18.dp
    val bar = 5.dp
}

/* ===== Skeleton primitives ==================================================================== */

// The single motion primitive: a calm brightness pulse feeding the "skeleton" tone.
@Composable
private fun rememberSkeletonPulse(): State<Float> {
    // The transition is remembered per call site, so each caller gets its own independent clock.
    val transition = rememberInfiniteTransition(label = "forge-skeleton")
    // With RepeatMode.Reverse the value rises from 0.04 to 0.10 over 1100 ms and then falls back,
    // which gives a 2200 ms cycle used as an alpha.
    return transition.animateFloat(
        initialValue = 0.04f,
        targetValue = 0.10f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "forge-skeleton-pulse",
    )
}

// Base rounded placeholder block (duration card, episode block, etc.).
@Composable
private fun Block(
    pulse: State<Float>,
    width: Dp,
    height: Dp,
    corner: Dp = ForgeCinematicShapes.bar,
    color: Color = ForgeCinematicColors.skeleton.copy(alpha = pulse.value),
) {
    // Fixed width is skipped when unspecified so the cell fills its column.
    var modifier: Modifier = Modifier.height(height).let { if (width.isUnspecified) it else it.width(width) }
    // The default color reads pulse.value while Block composes, so only Blocks that keep the
    // default pick up each animation frame. The background comes after the size modifiers, so it
    // fills exactly that box.
    modifier = modifier.background(color, RoundedCornerShape(corner))
    Spacer(modifier)
}

// Stacked left-aligned text lines: the hero/info text block (title, meta, description).
@Composable
private fun TextLines(pulse: State<Float>, lines: List<Dp>, gap: Dp = 10.dp, height: Dp = 12.dp) {
    // spacedBy adds the gap only between lines. For example, three 12.dp lines with a 10.dp gap
    // make a 56.dp column.
    Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
        // Each Dp sets one line's width, and Dp.Unspecified makes that line fill the column. An
        // empty list draws nothing.
        lines.forEach { width ->
            Block(
                pulse = pulse,
                width = width,
                height = height,
                corner = 999.dp,
                color = ForgeCinematicColors.skeleton,
            )
        }
    }
}

// A horizontal row of pill-shaped placeholders.
@Composable
private fun PillRow(pulse: State<Float>, pills: List<Dp>, height: Dp) {
    // Row is written with its full package name because it is not imported.
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The pills are 8.dp apart, so widths of 60.dp and 80.dp make a 148.dp row. Their fixed
        // alpha of 0.07 lies inside the pulse range.
        pills.forEach { width ->
            Block(
                pulse = pulse,
                width = width,
                height = height,
                corner = ForgeCinematicShapes.pill,
                color = ForgeCinematicColors.skeleton.copy(alpha = 0.07f),
            )
        }
    }
}
