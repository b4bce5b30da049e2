package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Canonical corner radii for Forge TV. */
object ForgeTvShapes {
    val Small: Dp = 8.dp
    val Medium: Dp = 12.dp
    val Large: Dp = 18.dp
}
