package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared safe-area margins for TV screens. */
object ForgeTvSafeArea {
    val horizontal: Dp = 32.dp
    val vertical: Dp = 20.dp
}
