/*
 * Shared Dp sizes, grouped under shape names and read as constants.
 */
package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ForgeCinematicShapes {
    val logo: Dp = 6.dp
    val card: Dp = 10.dp
    val tile: Dp = 14.dp
    val pill: Dp = 999.dp
}
