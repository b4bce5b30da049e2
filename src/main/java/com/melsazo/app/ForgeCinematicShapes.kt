package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ForgeCinematicShapes {
    val Logo: Dp = 6.dp
    val Card: Dp = 10.dp
    val Tile: Dp = 14.dp
    /**
     * When used as a corner radius, this exceeds half of typical heights, giving fully rounded
     * ends.
     */
    val Pill: Dp = 999.dp
}
