/*
 * Holds the shared focus scale factors for rows, posters, chips, buttons and cards, plus a 3 dp
 * focus ring width.
 */
package com.melsazo.app

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object ForgeCinematicFocus {
    const val RowScale = 1.02f
    const val PosterScale = 1.08f
    const val ChipScale = 1.05f
    const val ButtonScale = 1.05f
    const val CardScale = 1.06f
    val ringWidth: Dp = 3.dp
}
