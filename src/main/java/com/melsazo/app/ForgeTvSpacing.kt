package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Canonical spacing for Forge TV, as fixed Dp values.
 */
object ForgeTvSpacing {
    val ScreenHorizontal: Dp = 40.dp
    val ScreenVertical: Dp = 24.dp
    val Section: Dp = 18.dp
    val Item: Dp = 12.dp
    val Small: Dp = 6.dp
}
