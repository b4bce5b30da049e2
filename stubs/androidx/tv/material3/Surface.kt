/*
 * Stand-in for androidx.tv.material3, which no registry reached by this build serves. It holds
 * only the members this app calls, written from its call sites; focus, press and click are handed
 * on to compose foundation. This file: the clickable Surface, ClickableSurfaceDefaults and Border,
 * and the per-state values that Surface, Button, Card, FilterChip and ListItem share.
 */
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The interaction state a clickable TV surface is drawn in. Pressed wins over focused; a disabled
 * surface is never pressed.
 */
internal enum class TvInteraction { Rest, Focused, Pressed, Disabled, FocusedDisabled }

internal fun tvInteraction(enabled: Boolean, focused: Boolean, pressed: Boolean): TvInteraction = when {
    !enabled && focused -> TvInteraction.FocusedDisabled
    !enabled -> TvInteraction.Disabled
    pressed -> TvInteraction.Pressed
    focused -> TvInteraction.Focused
    else -> TvInteraction.Rest
}

/**
 * One value for each interaction state, in the order the defaults functions take them: rest,
 * focused, pressed, disabled, focused-disabled.
 */
class TvStateValues<T> internal constructor(
    private val rest: T,
    private val focused: T,
    private val pressed: T,
    private val disabled: T,
    private val focusedDisabled: T,
) {
    internal fun of(state: TvInteraction): T = when (state) {
        TvInteraction.Rest -> rest
        TvInteraction.Focused -> focused
        TvInteraction.Pressed -> pressed
        TvInteraction.Disabled -> disabled
        TvInteraction.FocusedDisabled -> focusedDisabled
    }
}

/** Container and content colour of one state. */
class TvStateColors internal constructor(internal val container: Color, internal val content: Color)

/** A border drawn along the given shape; None draws nothing. */
class Border(val border: BorderStroke, val shape: Shape = RectangleShape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

object ClickableSurfaceDefaults {
    fun shape(
        shape: Shape,
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
        disabledShape: Shape = shape,
        focusedDisabledShape: Shape = disabledShape,
    ): TvStateValues<Shape> = TvStateValues(shape, focusedShape, pressedShape, disabledShape, focusedDisabledShape)

    /**
     * Pressed takes the focused colours unless given, focused-disabled the disabled ones.
     */
    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor,
        disabledContentColor: Color = contentColor,
    ): TvStateValues<TvStateColors> = TvStateValues(
        TvStateColors(containerColor, contentColor),
        TvStateColors(focusedContainerColor, focusedContentColor),
        TvStateColors(pressedContainerColor, pressedContentColor),
        TvStateColors(disabledContainerColor, disabledContentColor),
        TvStateColors(disabledContainerColor, disabledContentColor),
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1f,
        pressedScale: Float = focusedScale,
        disabledScale: Float = 1f,
        focusedDisabledScale: Float = disabledScale,
    ): TvStateValues<Float> = TvStateValues(scale, focusedScale, pressedScale, disabledScale, focusedDisabledScale)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
        disabledBorder: Border = border,
        focusedDisabledBorder: Border = disabledBorder,
    ): TvStateValues<Border> = TvStateValues(border, focusedBorder, pressedBorder, disabledBorder, focusedDisabledBorder)
}

/**
 * A surface that takes D-pad focus and clicks (centre or Enter), and long clicks when given
 * onLongClick. Scale, border, container and content colour follow its interaction state.
 */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: TvStateValues<Shape> = ClickableSurfaceDefaults.shape(RectangleShape),
    colors: TvStateValues<TvStateColors> = ClickableSurfaceDefaults.colors(
        containerColor = Color.Transparent,
        contentColor = LocalContentColor.current,
        focusedContainerColor = Color.Transparent,
        focusedContentColor = LocalContentColor.current,
    ),
    scale: TvStateValues<Float> = ClickableSurfaceDefaults.scale(),
    border: TvStateValues<Border> = ClickableSurfaceDefaults.border(),
    content: @Composable BoxScope.() -> Unit,
) {
    TvClickableSurface(onClick, null, modifier, enabled, null, Role.Button, shape, colors, scale, border, content)
}

/**
 * The shared body of the clickable components. The caller's modifier comes first, so its focus
 * properties and focus listeners apply to the focus target that combinedClickable adds.
 */
@Composable
internal fun TvClickableSurface(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    modifier: Modifier,
    enabled: Boolean,
    selected: Boolean?,
    role: Role,
    shape: TvStateValues<Shape>,
    colors: TvStateValues<TvStateColors>,
    scale: TvStateValues<Float>,
    border: TvStateValues<Border>,
    content: @Composable BoxScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val state = tvInteraction(enabled, focused, pressed)
    val stateShape = shape.of(state)
    val stateColors = colors.of(state)
    val stateScale = scale.of(state)
    val stateBorder = border.of(state)
    Box(
        modifier = modifier
            .then(if (selected != null) Modifier.semantics { this.selected = selected } else Modifier)
            .graphicsLayer {
                scaleX = stateScale
                scaleY = stateScale
            }
            .then(
                if (stateBorder.border.width > 0.dp) Modifier.border(stateBorder.border, stateBorder.shape) else Modifier,
            )
            .background(stateColors.container, stateShape)
            .clip(stateShape)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = role,
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(LocalContentColor provides stateColors.content) {
            content()
        }
    }
}
