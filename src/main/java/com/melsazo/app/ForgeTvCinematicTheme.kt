/*
 * Builds the app's dark TV Material theme from the Forge cinematic colours and type styles, and
 * publishes a reduce-motion flag to everything composed inside it. forgeMotionMs reads that flag
 * and passes it, with the requested duration, to ForgeCinematicMotion.duration. Animation timings
 * under ForgeTvCinematicTheme therefore follow its reduceMotion argument.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Typography
import androidx.tv.material3.darkColorScheme

/**
 * Any read with no provider above it gets false, so code composed outside ForgeTvCinematicTheme
 * never sees reduced motion.
 */
val LocalForgeReduceMotion = compositionLocalOf { false }

/**
 * This reads a composition local, so it can only be called during composition. How the flag
 * changes the duration is decided by ForgeCinematicMotion.duration.
 */
@Composable
fun forgeMotionMs(ms: Int): Int =
    ForgeCinematicMotion.duration(ms, LocalForgeReduceMotion.current)

@Composable
fun ForgeTvCinematicTheme(
    reduceMotion: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The secondary slot carries the live colour, and text on secondary reuses the on-focus text
    // colour that primary uses.
    val darkScheme = darkColorScheme(
        primary = ForgeCinematicColors.accent,
        onPrimary = ForgeCinematicColors.textOnFocus,
        secondary = ForgeCinematicColors.live,
        onSecondary = ForgeCinematicColors.textOnFocus,
        background = ForgeCinematicColors.bg,
        onBackground = ForgeCinematicColors.text1,
        surface = ForgeCinematicColors.surface1,
        onSurface = ForgeCinematicColors.text1,
        surfaceVariant = ForgeCinematicColors.surface2,
        onSurfaceVariant = ForgeCinematicColors.text2,
        error = ForgeCinematicColors.danger,
        border = ForgeCinematicColors.line,
        borderVariant = ForgeCinematicColors.lineStrong,
    )
    val typography = Typography(
        displayMedium = ForgeCinematicType.display,
        headlineMedium = ForgeCinematicType.headline,
        titleLarge = ForgeCinematicType.titleL,
        titleMedium = ForgeCinematicType.titleM,
        bodyMedium = ForgeCinematicType.body,
        bodySmall = ForgeCinematicType.caption,
        labelMedium = ForgeCinematicType.label,
        labelSmall = ForgeCinematicType.tag,
    )
    // The provider wraps MaterialTheme, so the content lambda sees both the motion flag and the
    // colour scheme.
    CompositionLocalProvider(LocalForgeReduceMotion provides reduceMotion) {
        MaterialTheme(colorScheme = darkScheme, typography = typography, content = content)
    }
}
