package com.melsazo.app

import androidx.compose.ui.graphics.Color

/** A collection card's tint: a [deep] fill color and a companion [glow] color. */
data class ForgeCollectionTint(
    val deep: Color,
    val glow: Color,
)
