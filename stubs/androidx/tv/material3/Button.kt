/*
 * Stand-in for androidx.tv.material3, which no registry reached by this build serves. It holds
 * only the members this app calls, written from its call sites; focus, press and click are handed
 * on to compose foundation. This file: Button, ButtonDefaults and ButtonShape, built on the
 * clickable surface of Surface.kt.
 */
package androidx.tv.material3

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** The shape of a button in each interaction state. */
typealias ButtonShape = TvStateValues<Shape>

object ButtonDefaults {
    fun shape(
        shape: Shape,
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
        disabledShape: Shape = shape,
        focusedDisabledShape: Shape = disabledShape,
    ): ButtonShape = ClickableSurfaceDefaults.shape(shape, focusedShape, pressedShape, disabledShape, focusedDisabledShape)

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor,
        disabledContentColor: Color = contentColor,
    ): TvStateValues<TvStateColors> = ClickableSurfaceDefaults.colors(
        containerColor,
        contentColor,
        focusedContainerColor,
        focusedContentColor,
        pressedContainerColor,
        pressedContentColor,
        disabledContainerColor,
        disabledContentColor,
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1f,
        pressedScale: Float = focusedScale,
        disabledScale: Float = 1f,
        focusedDisabledScale: Float = disabledScale,
    ): TvStateValues<Float> = ClickableSurfaceDefaults.scale(scale, focusedScale, pressedScale, disabledScale, focusedDisabledScale)
}

/**
 * A clickable pill whose content is a row, vertically centred inside contentPadding.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: TvStateValues<Float> = ButtonDefaults.scale(),
    shape: ButtonShape = ButtonDefaults.shape(RoundedCornerShape(50)),
    colors: TvStateValues<TvStateColors>,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    TvClickableSurface(onClick, null, modifier, enabled, null, Role.Button, shape, colors, scale, ClickableSurfaceDefaults.border()) {
        Row(
            modifier = Modifier.padding(contentPadding),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}
