/*
 * Holds one composable lambda, created once with the object, that only draws ForgeTvRefreshIcon.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable

object `ComposableSingletons$MoviesTvUiKt` {
    internal val `lambda$1117314297`: @Composable () -> Unit = {
        ForgeTvRefreshIcon()
    }
}
