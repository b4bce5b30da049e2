package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared safe-area margins for TV screens. */
object ForgeTvSafeArea {
    val Horizontal: Dp = 32.dp
    val Vertical: Dp = 20.dp
}
