package com.melsazo.app

/** What Forge knows about an image: its shape, its dimensions in pixels (0 when unknown),
 *  and its ambient colors, which may be null. */
internal data class ForgeImageInfo(
    val shape: ForgeImageShape,
    val colors: ForgeAmbientColors?,
    val widthPx: Int = 0,
    val heightPx: Int = 0,
)
