package com.melsazo.app

import androidx.compose.ui.graphics.Color

/**
 * Wide from 1.25:1 up (16:9 backdrops, wide logos), poster from 0.8:1 down (2:3 covers), square
 * in between. An unknown size, zero or negative, counts as a poster, the usual catalog artwork.
 */
internal fun classifyImageShape(width: Int, height: Int): ForgeImageShape {
    if (width <= 0 || height <= 0) return ForgeImageShape.Poster
    val ratio = width.toFloat() / height
    return when {
        ratio >= 1.25f -> ForgeImageShape.Panoramic
        ratio <= 0.8f -> ForgeImageShape.Poster
        else -> ForgeImageShape.Square
    }
}

/**
 * The two dominant hues of a downscaled image, given as ARGB pixels. Each pixel weighs by its
 * saturation times its brightness, so vivid colours lead and greys barely count; the primary is
 * the average colour of the heaviest of 12 hue sectors, the secondary that of the heaviest sector
 * not next to it (the primary again when there is none). With hasAlpha, pixels under half opacity
 * are skipped, such as the transparent surround of a logo. Null when no pixel is left; an image
 * without colour gives its average grey twice.
 */
internal fun deriveAmbientColors(pixels: IntArray, hasAlpha: Boolean = false): ForgeAmbientColors? {
    val sectors = 12
    val weight = FloatArray(sectors)
    val red = FloatArray(sectors)
    val green = FloatArray(sectors)
    val blue = FloatArray(sectors)
    var count = 0
    var sumRed = 0f
    var sumGreen = 0f
    var sumBlue = 0f
    for (pixel in pixels) {
        if (hasAlpha && (pixel ushr 24) < 0x80) continue
        val r = (pixel shr 16 and 0xFF) / 255f
        val g = (pixel shr 8 and 0xFF) / 255f
        val b = (pixel and 0xFF) / 255f
        count++
        sumRed += r
        sumGreen += g
        sumBlue += b
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val chroma = max - min
        if (chroma <= 0f) continue
        // Hue in sixths of the circle, 0 until 6.
        val hue = when (max) {
            r -> ((g - b) / chroma).mod(6f)
            g -> (b - r) / chroma + 2f
            else -> (r - g) / chroma + 4f
        }
        val sector = (hue / 6f * sectors).toInt().coerceIn(0, sectors - 1)
        // Saturation times brightness is (chroma / max) * max, the chroma itself.
        val w = chroma
        weight[sector] += w
        red[sector] += r * w
        green[sector] += g * w
        blue[sector] += b * w
    }
    if (count == 0) return null
    fun sectorColor(sector: Int) = Color(red[sector] / weight[sector], green[sector] / weight[sector], blue[sector] / weight[sector])
    val first = weight.indices.maxBy { weight[it] }
    if (weight[first] <= 0f) {
        val grey = Color(sumRed / count, sumGreen / count, sumBlue / count)
        return ForgeAmbientColors(primary = grey, secondary = grey)
    }
    // Sectors next to the primary's, wrapping around the circle, hold nearly the same hue.
    val second = weight.indices
        .filter { val distance = Math.floorMod(it - first, sectors); distance > 1 && distance < sectors - 1 && weight[it] > 0f }
        .maxByOrNull { weight[it] }
    return ForgeAmbientColors(
        primary = sectorColor(first),
        secondary = second?.let(::sectorColor) ?: sectorColor(first),
    )
}
