/*
 * Turns a successful image load into image info holding its pixel size and a shape class derived
 * from width and height.
 */
package com.melsazo.app

import coil3.compose.AsyncImagePainter
import coil3.toBitmap

internal suspend fun panelLogoResult(result: AsyncImagePainter.State.Success): ForgeImageInfo {
    val image = result.result.image
    // Ambient colors come from a 32x32 downscale and are null if sampling throws.
    val colors = runCatching {
        val pixels = IntArray(32 * 32)
        image.toBitmap(32, 32).getPixels(pixels, 0, 32, 0, 0, 32, 32)
        deriveAmbientColors(pixels, hasAlpha = true)
    }.getOrNull()
    return ForgeImageInfo(
        shape = classifyImageShape(image.width, image.height),
        colors = colors,
        widthPx = image.width,
        heightPx = image.height,
    )
}
