/*
 * Measures a loaded image once per URL, caching its shape, size and ambient colours, then hands
 * the result to the current report callback.
 */
package com.melsazo.app

import androidx.compose.runtime.State
import coil3.compose.AsyncImagePainter
import coil3.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun reportCinematicImage(
    success: AsyncImagePainter.State.Success,
    url: String,
    latestReport: State<((String, ForgeImageInfo) -> Unit)?>,
) {
    val image = success.result.image
    // A cache hit skips decoding; a miss is measured on the Default dispatcher and then stored
    // under the URL.
    val measured = LiveAmbientCache.get(url) ?: withContext(Dispatchers.Default) {
        // If downscaling or colour derivation throws, the colours become null but shape and size
        // are still reported.
        val colors = runCatching {
            // Ambient colours are derived from a 48x48 downscale of the artwork.
            val bitmap = image.toBitmap(48, 48)
            val pixels = IntArray(48 * 48)
            bitmap.getPixels(pixels, 0, 48, 0, 0, 48, 48)
            deriveAmbientColors(pixels, true)
        }.getOrNull()
        ForgeImageInfo(
            classifyImageShape(image.width, image.height),
            colors,
            image.width,
            image.height,
        )
    }.also { LiveAmbientCache.put(url, it) }
    // The callback is read only after any suspension, so the newest one receives the result; a
    // null callback drops it.
    latestReport.value?.invoke(url, measured)
}
