package com.melsazo.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val ForgeSplashLogoWidth = 210.dp

private val ForgeSplashLogoHeight = 61.dp

val ForgeBrandOrange = Color(0xFFFF6C00)

val ForgeSkeletonBaseColor = Color(0xFF16273B)

val ForgeSkeletonSoftColor = Color(0xFF111D2B)

private val SkeletonBase = ForgeSkeletonBaseColor

private val SkeletonSoft = ForgeSkeletonSoftColor

/**
 * The pulse state used by skeleton blocks. It is held at a constant full value.
 */
@Composable
fun rememberForgeSkeletonPulse(): State<Float> = remember { mutableStateOf(1f) }

/** A rounded rectangle placeholder block. */
fun Modifier.forgeSkeletonBlock(
    pulse: State<Float>,
    radius: Dp = 6.dp,
    color: Color = SkeletonBase,
): Modifier = drawBehind {
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(radius.toPx()),
    )
}

@Composable
private fun Block(
    pulse: State<Float>,
    width: Dp,
    height: Dp,
    radius: Dp = 6.dp,
    color: Color = SkeletonBase,
) {
    Spacer(
        Modifier
            .size(width = width, height = height)
            .forgeSkeletonBlock(pulse, radius, color),
    )
}

@Composable
private fun FillBlock(
    pulse: State<Float>,
    modifier: Modifier,
    radius: Dp = 6.dp,
    color: Color = SkeletonBase,
) {
    Spacer(modifier.forgeSkeletonBlock(pulse, radius, color))
}

/**
 * The cinematic loading "signal" line. A thin track with a glowing accent that either fills
 * determinately or sweeps indeterminately. Honors reduced motion by rendering a static band.
 */
@Composable
fun ForgeSignalLine(
    progress: ForgeLoadProgress,
    modifier: Modifier = Modifier,
    thickness: Dp = 2.dp,
) {
    val reduceMotion = LocalForgeReduceMotion.current
    val fraction = progress.fraction()
    val sweep =
        if (fraction == null && ForgeLoadingMotion.sweepEnabled(reduceMotion)) {
            rememberInfiniteTransition(label = "signal")
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec =
                        infiniteRepeatable(
                            animation = tween(durationMillis = 1600, easing = LinearEasing),
                            repeatMode = RepeatMode.Restart,
                        ),
                    label = "sweep",
                )
        } else {
            // Used when progress is determinate or sweeping is disabled. The determinate branch
            // never reads it. Otherwise it freezes the band partway across the track.
            remember { mutableStateOf(0.36f) }
        }

    // Keyed on fraction and sweep so the draw lambda is reused across recompositions.
    val draw: DrawScope.() -> Unit = remember(fraction, sweep) {
        {
            val width = size.width
            val height = size.height
            // Half the height as the corner radius gives the line round ends.
            val radius = CornerRadius(height / 2)
            // The track is drawn first so the fill and the band paint over it.
            drawRoundRect(color = ForgeCinematicColors.line, cornerRadius = radius)
            if (fraction != null) {
                val filled = width * fraction
                // A zero fraction draws only the track, with no accent and no glow dot at the left
                // edge.
                if (filled > 0f) {
                    drawRoundRect(
                        color = ForgeCinematicColors.accent,
                        size = Size(filled, height),
                        cornerRadius = radius,
                    )
                    // The glow radius is 1.5 times the track height, so a 2dp line gets a 3dp dot.
                    // Because drawBehind does not clip, the dot reaches outside the line's bounds.
                    drawCircle(
                        color = ForgeBrandOrange,
                        radius = height * 1.5f,
                        center = Offset(filled, height / 2),
                    )
                }
            } else {
                val bandWidth = width * 0.28f
                // The band travels from fully off the left edge (sweep 0, start = -bandWidth) to
                // fully off the right edge (sweep 1, start = width). For width 1000 the band is
                // 280, and sweep 0.36 gives start 180.8.
                val start = (width + bandWidth) * sweep.value - bandWidth
                // The gradient runs from transparent on the trailing left side to brand orange at
                // the leading right edge.
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            ForgeCinematicColors.accent,
                            ForgeBrandOrange,
                        ),
                        startX = start,
                        endX = start + bandWidth,
                    ),
                    topLeft = Offset(start, 0f),
                    size = Size(bandWidth, height),
                    cornerRadius = radius,
                )
            }
        }
    }

    Spacer(modifier = modifier.height(thickness).fillMaxWidth().drawBehind(draw))
}
