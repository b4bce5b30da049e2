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
     * Any radius above half the block height is clamped by RoundedCornerShape, so 999.dp always
     * gives fully round ends whatever the height.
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
    val transition = rememberInfiniteTransition(label = "forge-skeleton")
    // Alpha runs 0.04 → 0.10 over 1100 ms and back again, so one full pulse takes 2200 ms.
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
    // Background goes after the size modifiers so the rounded fill covers exactly the height ×
    // width box.
    modifier = modifier.background(color, RoundedCornerShape(corner))
    Spacer(modifier)
}

// Stacked left-aligned text lines: the hero/info text block (title, meta, description).
@Composable
private fun TextLines(pulse: State<Float>, lines: List<Dp>, gap: Dp = 10.dp, height: Dp = 12.dp) {
    // Lines use a 999.dp radius, so each one is drawn as a capsule; they pass a fixed colour and
    // do not follow the pulse.
    Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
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
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // All pills share one fixed 0.07 alpha, so this row stays static while the
        // default-coloured blocks pulse.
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

/* ===== Layouts ================================================================================ */

/*
 * Cinematic layouts: the hero area fades into a dim horizontal gradient behind the
 * placeholder panel.
 */

@Composable
private fun DetailsSkeleton(pulse: State<Float>, series: Boolean, announce: String, modifier: Modifier) {
    Box(
        modifier = modifier
            // Dim horizontal gradient from bg0 to a translucent surface tone.
            .drawWithCache {
                // The gradient starts at 35% of the width, and the default clamp fills everything
                // left of that with bg0. On a 1000 px wide box, 0–350 px is solid bg0.
                val dim = Brush.horizontalGradient(
                    listOf(ForgeCinematicColors.bg0, ForgeCinematicColors.surface1.copy(alpha = 0.6f)),
                    startX = size.width * 0.35f,
                )
                // drawWithCache keeps the brush until the size changes, and it is painted behind
                // the panel content.
                onDrawBehind { drawRect(brush = dim) }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The floating info panel, centred vertically on the start edge.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 48.dp)
                .fillMaxWidth(0.62f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Screen readers hear only the announce text for this whole placeholder stack; the
            // children add no semantics of their own. The action row sits outside and is not
            // covered.
            Column(
                modifier = Modifier.clearAndSetSemantics { contentDescription = announce },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title lines
                Block(pulse, width = 340.dp, height = 38.dp)
                Block(pulse, width = 220.dp, height = 38.dp)
                // Meta pills
                PillRow(pulse, pills = listOf(44.dp, 56.dp, 72.dp, 40.dp), height = 18.dp)
                // Description
                TextLines(pulse, lines = listOf(460.dp, 440.dp, 300.dp))
                // Only series layouts add the season tabs and the two episode placeholders.
                if (series) {
                    Spacer(Modifier.height(2.dp))
                    // Season tab placeholders
                    PillRow(pulse, pills = listOf(78.dp, 78.dp, 78.dp), height = 28.dp)
                    // Two episode-card placeholders (thumb + text)
                    repeat(2) {
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // 112 × 63 dp is 16:9, because 112 × 9 / 16 = 63.
                            Block(pulse, width = 112.dp, height = 63.dp, corner = ForgeCinematicShapes.card)
                            Spacer(Modifier.width(12.dp))
                            TextLines(pulse, lines = listOf(180.dp, 260.dp), gap = 9.dp, height = 7.dp)
                        }
                    }
                }
            }

            // Action-buttons row
            PillRow(pulse, pills = listOf(112.dp, 132.dp), height = 36.dp)
        }
    }
}
