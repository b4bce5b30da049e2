package com.melsazo.app

import kotlin.math.roundToInt

/**
 * Where an artwork image is drawn.
 */
sealed interface ForgeArtPlacement {
    /** The image fills its slot. */
    data object Fill : ForgeArtPlacement

    /** Occupies [widthPx] × [heightPx]. */
    data class Sized(val widthPx: Int, val heightPx: Int) : ForgeArtPlacement

    /**
     * The image is not drawn at all.
     */
    data object Hidden : ForgeArtPlacement
}

/**
 * Where artwork of [imageWidthPx] × [imageHeightPx] goes in a column of [columnWidthPx] ×
 * [columnHeightPx], keeping its proportions. Panoramic art spans the column width and is cut at
 * the column height; other art fits inside the column. An image or column without pixels is not
 * drawn.
 */
internal fun forgeArtPlacement(
    shape: ForgeImageShape,
    imageWidthPx: Int,
    imageHeightPx: Int,
    columnWidthPx: Int,
    columnHeightPx: Int,
): ForgeArtPlacement {
    if (imageWidthPx <= 0 || imageHeightPx <= 0 || columnWidthPx <= 0 || columnHeightPx <= 0) {
        return ForgeArtPlacement.Hidden
    }
    val widthScale = columnWidthPx.toFloat() / imageWidthPx
    val heightScale = columnHeightPx.toFloat() / imageHeightPx
    return if (shape == ForgeImageShape.Panoramic) {
        ForgeArtPlacement.Sized(columnWidthPx, minOf(columnHeightPx, (imageHeightPx * widthScale).roundToInt()))
    } else {
        val scale = minOf(widthScale, heightScale)
        ForgeArtPlacement.Sized((imageWidthPx * scale).roundToInt(), (imageHeightPx * scale).roundToInt())
    }
}

/** The pixel size artwork for a slot of [widthPx] × [heightPx] is decoded at; at least 1 × 1. */
internal fun forgeHeroDecodeBound(widthPx: Int, heightPx: Int): Pair<Int, Int> =
    widthPx.coerceAtLeast(1) to heightPx.coerceAtLeast(1)
