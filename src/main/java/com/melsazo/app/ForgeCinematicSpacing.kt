package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ForgeCinematicSpacing {
    val S4: Dp = 4.dp
    val S6: Dp = 6.dp
    val S8: Dp = 8.dp
    val S12: Dp = 12.dp
    val S16: Dp = 16.dp
    val S18: Dp = 18.dp
    val S24: Dp = 24.dp
    val S32: Dp = 32.dp
    val S48: Dp = 48.dp

    /**
     * These aliases follow the scale, so changing S16 or S18 moves them too.
     */
    val CardGap: Dp = S16
    val RowGap: Dp = S18

    val FocusScaleHeadroom: Dp = S8

    val SafeHorizontal: Dp = S48
    val SafeVertical: Dp = 27.dp
}
