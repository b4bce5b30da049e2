package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Canonical spacing for Forge TV, as fixed Dp values.
 */
object ForgeTvSpacing {
    val screenHorizontal: Dp = 40.dp
    val screenVertical: Dp = 24.dp
    val section: Dp = 18.dp
    val item: Dp = 12.dp
    val small: Dp = 6.dp
}
