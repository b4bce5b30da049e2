/*
 * Holds two fixed composable lambdas with no parameters: a refresh icon and an open eye tinted
 * with the primary text color.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable

internal object ComposableSingletonsLiveTvUi {
    val refreshIcon: @Composable () -> Unit = {
        ForgeTvRefreshIcon()
    }
    val eyeIcon: @Composable () -> Unit = {
        ForgeTvEyeIcon(closed = false, tint = ForgeTvColors.textPrimary)
    }
}
