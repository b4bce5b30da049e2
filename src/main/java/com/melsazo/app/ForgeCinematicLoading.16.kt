package com.melsazo.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import kotlin.ranges.coerceAtLeast

private val SkeletonSoft = ForgeSkeletonSoftColor

@Composable
private fun TextLines(
    motion: State<Float>,
    widths: List<Dp>,
    height: Dp = 10.dp,
    gap: Dp = 8.dp
) {
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        widths.forEach { width -> Block(motion, width, height, 4.dp, SkeletonSoft) }
    }
}

@Composable
private fun PillRow(
    motion: State<Float>,
    widths: List<Dp>,
    height: Dp = 34.dp
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Half the height as radius gives round ends, e.g. 34 dp gives 17 dp.
        widths.forEach { width -> Block(motion, width, height, height / 2) }
    }
}

@Composable
private fun ForgeSignatureActionButton(
    label: String,
    onClick: () -> Unit
) {
    val secondaryActionFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Wait one frame so the button is attached before requesting focus.
        withFrameNanos { }
        // A failed focus request is ignored rather than failing the effect.
        runCatching { secondaryActionFocus.requestFocus() }
    }
    ForgeCinematicSecondaryButton(
        text = label,
        onClick = onClick,
        modifier = Modifier.focusRequester(secondaryActionFocus)
    )
}

// Expands the content over the TV safe-area insets and reports a size shrunk by them.
fun Modifier.forgeSkeletonReclaimSafeArea(): Modifier = layout { measurable, constraints ->
    val horizontal = ForgeTvSafeArea.horizontal.roundToPx()
    val vertical = ForgeTvSafeArea.vertical.roundToPx()
    // Each inset counts twice, once per side; a 48 px horizontal inset widens the constraints by
    // 96 px.
    val placeable = measurable.measure(
        constraints.offset(
            horizontal = horizontal * 2,
            vertical = vertical * 2
        )
    )
    // Reports the child size minus both insets, clamped at zero so a child smaller than the insets
    // never yields a negative size.
    layout(
        (placeable.width - horizontal * 2).coerceAtLeast(0),
        (placeable.height - vertical * 2).coerceAtLeast(0)
    ) {
        // The negative offset moves the content up and left under the insets.
        placeable.place(-horizontal, -vertical)
    }
}
