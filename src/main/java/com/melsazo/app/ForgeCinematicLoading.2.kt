package com.melsazo.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private val ForgeBrandOrange = Color(0xFFFF6C00)

@Composable
fun ForgeDelayedReveal(
    content: @Composable () -> Unit
) {
    val reduceMotion = LocalForgeReduceMotion.current
    val delayMs = ForgeLoadingMotion.revealDelayMs(reduceMotion)
    // Starts visible when no delay applies, so content appears on the first frame and the effect
    // does nothing.
    var visible by remember { mutableStateOf(delayMs == 0L) }
    // Keyed on delayMs, so a reduce-motion change restarts the wait; visible is only ever set to
    // true here, so shown content stays shown.
    LaunchedEffect(delayMs) {
        if (delayMs > 0L) {
            delay(delayMs)
            visible = true
        }
    }
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(durationMillis = ForgeLoadingMotion.crossfadeMs(reduceMotion))),
        exit = fadeOut(animationSpec = tween(durationMillis = 0))
    ) {
        content()
    }
}

@Composable
fun ForgeCinematicBrandStage(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // Read outside drawWithCache because colorResource is composable and cannot run in the draw
    // lambda.
    val backdropColor = colorResource(R.color.forge_background)
    Box(
        modifier = modifier
            .fillMaxSize()
            .drawWithCache {
                // Base backdrop plus an accent wash from the top-left and an orange wash from the bottom-right.
                val base = Brush.radialGradient(
                    colors = listOf(backdropColor, ForgeCinematicColors.bg0),
                    center = Offset(size.width / 2f, size.height / 2f),
                    radius = size.maxDimension * 0.62f
                )
                val accentWash = Brush.radialGradient(
                    colors = listOf(ForgeCinematicColors.accent.copy(alpha = 0.10f), Color.Transparent),
                    center = Offset(size.width * 0.12f, size.height * 0.08f),
                    radius = size.maxDimension * 0.55f
                )
                val orangeWash = Brush.radialGradient(
                    colors = listOf(ForgeBrandOrange.copy(alpha = 0.07f), Color.Transparent),
                    center = Offset(size.width * 0.92f, size.height * 1.02f),
                    radius = size.maxDimension * 0.45f
                )
                // Drawn in this order so both washes layer over the base.
                onDrawBehind {
                    drawRect(brush = base)
                    drawRect(brush = accentWash)
                    drawRect(brush = orangeWash)
                }
            },
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
        content = content
    )
}

/** Intrinsic logo box of the splash screen. */
val ForgeSplashLogoWidth: Dp = 210.dp
val ForgeSplashLogoHeight: Dp = 61.dp
