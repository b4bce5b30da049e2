/*
 * Bundles a menu entry's text, click handler and an optional composable, which is null by default.
 */
package com.melsazo.app

import androidx.compose.runtime.Composable

class ForgeTvContextMenuAction(
    val text: String,
    val onClick: () -> Unit,
    val leadingContent: (@Composable () -> Unit)? = null,
)
