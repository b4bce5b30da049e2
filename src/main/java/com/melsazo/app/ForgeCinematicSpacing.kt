package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ForgeCinematicSpacing {
    val s4: Dp = 4.dp
    val s6: Dp = 6.dp
    val s8: Dp = 8.dp
    val s12: Dp = 12.dp
    val s16: Dp = 16.dp
    val s18: Dp = 18.dp
    val s24: Dp = 24.dp
    val s32: Dp = 32.dp
    val s48: Dp = 48.dp

    /**
     * These aliases follow the scale, so changing s16 or s18 moves them too.
     */
    val cardGap: Dp = s16
    val rowGap: Dp = s18

    val focusScaleHeadroom: Dp = s8

    val safeHorizontal: Dp = s48
    val safeVertical: Dp = 27.dp
}
