/*
 * Holds one composable lambda, created once with the object, that only draws ForgeTvRefreshIcon.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable

object `ComposableSingletons$SeriesTvUiKt` {
    internal val `lambda$629735650`: @Composable () -> Unit = {
        ForgeTvRefreshIcon()
    }
}
