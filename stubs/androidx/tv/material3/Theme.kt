/*
 * Stand-in for androidx.tv.material3, which no registry reached by this build serves. It holds
 * only the members this app calls, written from its call sites; the real work is handed on to
 * androidx.compose.material3. This file: the theme (MaterialTheme, darkColorScheme, Typography,
 * LocalContentColor) and the opt-in marker.
 */
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.ui.graphics.Color

/**
 * Marks the parts of the TV library that are still experimental; the app opts in where it uses
 * them.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

/**
 * The colour that content inside a Surface, Button or Card takes; it is the compose material3
 * local, so its Text and Icon follow it too.
 */
val LocalContentColor: ProvidableCompositionLocal<Color> = androidx.compose.material3.LocalContentColor

/**
 * The text styles of the theme are compose material3's, so the stand-in's Text reads them.
 */
typealias Typography = androidx.compose.material3.Typography

/**
 * A dark scheme. The TV library's border and borderVariant are material3's outline and
 * outlineVariant.
 */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    secondary: Color,
    onSecondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    error: Color,
    border: Color,
    borderVariant: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    secondary = secondary,
    onSecondary = onSecondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant,
    error = error,
    outline = border,
    outlineVariant = borderVariant,
)

/**
 * Without arguments a dark scheme and the default text styles apply, as TV screens are dark.
 * Content starts with onSurface as its colour, as on a TV screen's surface.
 */
@Composable
fun MaterialTheme(
    colorScheme: ColorScheme = androidx.compose.material3.darkColorScheme(),
    typography: Typography = Typography(),
    content: @Composable () -> Unit,
) {
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, typography = typography) {
        androidx.compose.runtime.CompositionLocalProvider(
            LocalContentColor provides colorScheme.onSurface,
            content = content,
        )
    }
}
