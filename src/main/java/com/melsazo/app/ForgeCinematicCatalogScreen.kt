package com.melsazo.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Layout, size and colour constants used by the cinematic catalog screen.

private val CatalogPadStart = 20.dp
private val CatalogPadEnd = 24.dp
private val CatalogPadTop = 16.dp
private val CatalogPadBottom = 6.dp

private val CatalogIndexWidth = 184.dp
private val CatalogColumnGap = 14.dp
private val CatalogMarqueeHeight = 74.dp
private val CatalogControlHeight = 34.dp
private val CatalogSearchWidth = 184.dp

private val CatalogGridGap = 12.dp
private val CatalogGridRowGap = 10.dp
private val CatalogGridPadH = 4.dp
private val CatalogGridPadTop = 6.dp
private val CatalogGridPadBottom = 24.dp
private val CatalogEdgeFadeTop = 12.dp
private val CatalogEdgeFadeBottom = 22.dp
private val CatalogEdgeMargin = 32.dp

private val CatalogBackdropHeight = 280.dp
private const val CatalogBackdropWidthFraction = 0.64f
private const val CatalogAmbientHoldMs = 1_500L
private const val CatalogAmbientSample = 16

/**
 * 640 x 360 is a 16:9 box; the 64 x 96 colour size below is 2:3.
 */
private const val CatalogArtDecodeW = 640
private const val CatalogArtDecodeH = 360
private const val CatalogColorDecodeW = 64
private const val CatalogColorDecodeH = 96

private val CatalogAmbientFallback = ForgeAmbientColors(
    Color(0xFF16303F),
    Color(0xFF101C2A),
    null,
)

private val CatalogAmbientCache = ForgeAmbientCache(48)

/**
 * Keeps the headline style but sets 27.sp text on a 32.sp line.
 */
private val CatalogMarqueeTitle = ForgeCinematicType.headline.copy(fontSize = 27.sp, lineHeight = 32.sp)
private val CategoryIndicatorSlot = 9.dp
/**
 * Text starts 10.dp past the indicator slot (9 + 10 = 19.dp), so resizing CategoryIndicatorSlot
 * moves the text with it.
 */
private val CategoryTextStart = CategoryIndicatorSlot + 10.dp
private val CategoryRowHeight = 30.dp
