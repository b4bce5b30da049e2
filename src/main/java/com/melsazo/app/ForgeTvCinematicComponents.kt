/*
 * Builds a small kit of TV-oriented Compose controls (two buttons, an icon button, a chip, a card,
 * a badge, a progress bar and a channel logo plate) on top of the TV Material Surface. Pure
 * helpers first turn enabled, selected and focused flags into a state, then turn a variant and
 * state into fill, content and border colours. Every clickable control goes through
 * ForgeCinematicClickable, which works out one resting style and one focused style and feeds them
 * into Surface's per-interaction colour, scale and border slots. The badge, progress bar and logo
 * plate draw directly with the shared colour, shape and type tokens.
 */
package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

/**
 * Priority is disabled over focused over selected. For example, enabled, selected and focused
 * gives Focused, while disabled and focused gives Disabled.
 */
fun forgeCinematicState(enabled: Boolean, selected: Boolean, focused: Boolean): ForgeCinematicState =
    when { !enabled -> ForgeCinematicState.Disabled; focused -> ForgeCinematicState.Focused; selected -> ForgeCinematicState.Selected; else -> ForgeCinematicState.Rest }

/**
 * Focused returns one shared style for every variant. Selected swaps any variant's style for the
 * accent-soft one. Rest and Disabled both fall through to the variant's base style, since dimming
 * happens through alpha in ForgeCinematicClickable.
 */
internal fun forgeCinematicStyle(variant: ForgeCinematicVariant, state: ForgeCinematicState): ForgeCinematicStyle {
    val colors = ForgeCinematicColors
    if (state == ForgeCinematicState.Focused) return ForgeCinematicStyle(colors.focus, colors.textOnFocus, colors.focus)
    val base = when(variant) {
        // The Primary fill is the accent colour at 18% opacity, so its resting and selected looks
        // differ mainly in fill.
        ForgeCinematicVariant.Primary -> ForgeCinematicStyle(colors.accent.copy(.18f), colors.text1, colors.accent)
        ForgeCinematicVariant.Secondary -> ForgeCinematicStyle(colors.restFill, colors.text1, colors.restBorder)
        // The Transparent border here is what the ring helper in ForgeCinematicClickable turns
        // into Border.None, so resting chips have no outline.
        ForgeCinematicVariant.Chip -> ForgeCinematicStyle(colors.restFillSubtle, colors.text2, Color.Transparent)
        ForgeCinematicVariant.Card -> ForgeCinematicStyle(colors.surface1, colors.text1, colors.line)
    }
    return if (state == ForgeCinematicState.Selected) ForgeCinematicStyle(colors.accentSoft, colors.accent, colors.accent) else base
}

/**
 * Cards grow slightly more on focus than the other variants. ForgeCinematicCard's default of 1.06f
 * matches the value here.
 */
fun forgeFocusScale(variant: ForgeCinematicVariant): Float = when(variant) {
    ForgeCinematicVariant.Primary, ForgeCinematicVariant.Secondary, ForgeCinematicVariant.Chip -> 1.05f
    ForgeCinematicVariant.Card -> 1.06f
}

/**
 * NaN maps to 0, and other values are clamped. For example, 1.4 becomes 1 and -0.2 becomes 0.
 */
fun forgeProgressFraction(value: Float): Float = if (value.isNaN()) 0f else value.coerceIn(0f, 1f)
/**
 * Splits on whitespace runs and takes the uppercased first letter of the first two words. For
 * example, "  news channel hd " gives "NC" and "sport" gives "S". A blank name gives an empty
 * string because the lone empty token is filtered out.
 */
fun forgeLogoInitials(name: String): String = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2).joinToString("") { it.first().uppercaseChar().toString() }

@Composable
fun Modifier.forgeFocusRing(shape: Shape = androidx.compose.foundation.shape.RoundedCornerShape(ForgeCinematicShapes.card)): Modifier {
    // hasFocus is true when this node or any descendant holds focus, so the ring appears while
    // focus is anywhere inside the modified element.
    var focused by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(false) }
    // At rest the border is zero width and transparent, so nothing is drawn.
    return this.onFocusChanged { focused = it.hasFocus }.border(if (focused) ForgeCinematicFocus.ringWidth else 0.dp, if (focused) ForgeCinematicColors.focus else Color.Transparent, shape)
}

@Composable
internal fun ForgeCinematicClickable(variant: ForgeCinematicVariant, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, selected: Boolean, shape: Shape, focusScale: Float, content: @Composable () -> Unit) {
    // A transparent border colour means no border at all.
    fun ring(shape: Shape, style: ForgeCinematicStyle, width: Dp): Border = if (style.border == Color.Transparent) Border.None else Border(androidx.compose.foundation.BorderStroke(width, style.border), shape = shape)
    // The focused flag is passed as false on purpose. The focused look comes from Surface's
    // focused slots, so this base is only the rest, selected or disabled look.
    val base = forgeCinematicStyle(variant, forgeCinematicState(enabled, selected, false))
    val focused = forgeCinematicStyle(variant, ForgeCinematicState.Focused)
    // The slot order is rest, focused, pressed, then disabled (plus focused-disabled for shape,
    // scale and border). Pressed reuses the focused colours, scale and ring, and disabled reuses
    // the base look at scale 1. Setting canFocus to enabled keeps disabled controls out of D-pad
    // focus, and alpha 0.38 dims them.
    Surface(onClick, modifier.focusProperties { canFocus = enabled }.alpha(if (enabled) 1f else .38f), enabled = enabled, shape = ClickableSurfaceDefaults.shape(shape, shape, shape, shape, shape), colors = ClickableSurfaceDefaults.colors(base.container, base.content, focused.container, focused.content, focused.container, focused.content, base.container, base.content), scale = ClickableSurfaceDefaults.scale(1f, focusScale, focusScale, 1f, 1f), border = ClickableSurfaceDefaults.border(ring(shape, base, 1.dp), ring(shape, focused, ForgeCinematicFocus.ringWidth), ring(shape, focused, ForgeCinematicFocus.ringWidth), ring(shape, base, 1.dp), ring(shape, base, 1.dp))) { content() }
}

@Composable fun ForgeCinematicPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, selected: Boolean = false, leading: (@Composable () -> Unit)? = null) { ForgeCinematicButtonImpl(ForgeCinematicVariant.Primary, text, onClick, modifier, enabled, selected, leading) }
@Composable fun ForgeCinematicSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, selected: Boolean = false, leading: (@Composable () -> Unit)? = null) { ForgeCinematicButtonImpl(ForgeCinematicVariant.Secondary, text, onClick, modifier, enabled, selected, leading) }

@Composable
private fun ForgeCinematicButtonImpl(variant: ForgeCinematicVariant, text: String, onClick: () -> Unit, modifier: Modifier, enabled: Boolean, selected: Boolean, leading: (@Composable () -> Unit)?) {
    // Both public buttons share this pill shape. Their focus scale comes from forgeFocusScale,
    // which is 1.05 for both variants.
    ForgeCinematicClickable(variant, onClick, modifier, enabled, selected, androidx.compose.foundation.shape.RoundedCornerShape(ForgeCinematicShapes.pill), forgeFocusScale(variant)) {
        Row(Modifier.padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s8)) {
            // Color.Unspecified lets the text take Surface's content colour, so the label switches
            // to textOnFocus when the button gains focus.
            leading?.invoke(); Text(text, style = ForgeCinematicType.label.copy(color = Color.Unspecified), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable fun ForgeCinematicIconButton(onClick: () -> Unit, contentDescription: String, modifier: Modifier = Modifier, enabled: Boolean = true, selected: Boolean = false, content: @Composable () -> Unit) {
    // The control is a fixed 44dp square with the description set on its own node. It uses the
    // Secondary colours, and its hard-coded 1.05f equals forgeFocusScale for Secondary.
    ForgeCinematicClickable(ForgeCinematicVariant.Secondary, onClick, modifier.size(44.dp).semantics(mergeDescendants = false) { this.contentDescription = contentDescription }, enabled, selected, androidx.compose.foundation.shape.RoundedCornerShape(ForgeCinematicShapes.pill), 1.05f) { Box(Modifier.fillMaxWidth().fillMaxHeight(), contentAlignment = Alignment.Center) { content() } }
}

@Composable fun ForgeCinematicChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // As with the buttons, the label colour is left unspecified so it follows the chip's state
    // colours.
    ForgeCinematicClickable(ForgeCinematicVariant.Chip, onClick, modifier, enabled, selected, androidx.compose.foundation.shape.RoundedCornerShape(ForgeCinematicShapes.pill), 1.05f) { Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = ForgeCinematicType.label.copy(color = Color.Unspecified), maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/**
 * This is a direct pass-through. Only cards let callers override the shape and focus scale.
 */
@Composable fun ForgeCinematicCard(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, selected: Boolean = false, shape: Shape = androidx.compose.foundation.shape.RoundedCornerShape(ForgeCinematicShapes.card), focusScale: Float = 1.06f, content: @Composable () -> Unit) = ForgeCinematicClickable(ForgeCinematicVariant.Card, onClick, modifier, enabled, selected, shape, focusScale, content)

fun forgeBadgeColor(kind: ForgeCinematicBadgeKind): Color = when(kind) {
    ForgeCinematicBadgeKind.Live -> ForgeCinematicColors.live
    ForgeCinematicBadgeKind.Neutral -> ForgeCinematicColors.text2
    ForgeCinematicBadgeKind.Accent -> ForgeCinematicColors.accent
    ForgeCinematicBadgeKind.Gold -> ForgeCinematicColors.gold
    ForgeCinematicBadgeKind.Success -> ForgeCinematicColors.success
    ForgeCinematicBadgeKind.Danger -> ForgeCinematicColors.danger
}

@Composable fun ForgeCinematicBadge(text: String, modifier: Modifier = Modifier, kind: ForgeCinematicBadgeKind = ForgeCinematicBadgeKind.Neutral) {
    val color = forgeBadgeColor(kind); val shape = androidx.compose.foundation.shape.RoundedCornerShape(ForgeCinematicSpacing.s4)
    // Locale.ROOT keeps uppercasing independent of the device language. The badge uses the kind
    // colour at 14% for the fill, 50% for the outline and full strength for the text.
    Text(text.uppercase(java.util.Locale.ROOT), modifier.clip(shape).background(color.copy(.14f)).border(1.dp, color.copy(.5f), shape).padding(horizontal = 6.dp, vertical = 2.dp), style = ForgeCinematicType.tag.copy(color = color), maxLines = 1)
}

@Composable fun ForgeCinematicProgressBar(progress: Float, modifier: Modifier = Modifier, color: Color = ForgeCinematicColors.accent, height: Dp = 3.dp) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(ForgeCinematicShapes.pill)
    // The outer clip rounds the track, and the inner box fills a fraction of its width. For
    // example, a progress of 0.25 gives a quarter-width bar, and NaN gives an empty track.
    Box(modifier.fillMaxWidth().height(height).clip(shape).background(ForgeCinematicColors.line)) { Box(Modifier.fillMaxWidth(forgeProgressFraction(progress)).fillMaxHeight().background(color)) }
}

@Composable fun ForgeCinematicLogoPlate(channelName: String, modifier: Modifier = Modifier, width: Dp = 52.dp, height: Dp = 34.dp, logo: (@Composable () -> Unit)? = null) {
    Box(modifier.size(width, height).clip(androidx.compose.foundation.shape.RoundedCornerShape(ForgeCinematicShapes.logo)).background(ForgeCinematicColors.surface2), contentAlignment = Alignment.Center) {
        // A supplied logo always wins. Otherwise the plate shows initials, which are empty for a
        // blank channel name.
        if (logo != null) logo() else Text(forgeLogoInitials(channelName), style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3), maxLines = 1)
    }
}
