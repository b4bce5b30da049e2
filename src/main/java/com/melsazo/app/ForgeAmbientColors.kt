package com.melsazo.app

import androidx.compose.ui.graphics.Color

/** Image-derived ambient colours: one primary and one secondary hue. */
internal data class ForgeAmbientColors(
    val primary: Color,
    val secondary: Color,
)
