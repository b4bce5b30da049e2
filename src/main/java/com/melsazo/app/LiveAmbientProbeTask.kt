/*
 * Derives ambient colors from a 32 by 32 copy of a loaded image off the main thread, caches them
 * under the URL, then calls the latest info callback with that URL.
 */
package com.melsazo.app

import androidx.compose.runtime.State

import coil3.compose.AsyncImagePainter
import coil3.toBitmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LiveAmbientProbeTask(
    private val url: String,
    private val success: AsyncImagePainter.State.Success,
    private val latestOnInfo: State<(String) -> Unit>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val colors = withContext(Dispatchers.Default) {
            // Any failure yields null colors, yet the cache entry and the callback still happen.
            runCatching {
                val bitmap = success.result.image.toBitmap(32, 32)
                val pixels = IntArray(32 * 32)
                bitmap.getPixels(pixels, 0, 32, 0, 0, 32, 32)
                deriveAmbientColors(pixels, true)
            }.getOrNull()
        }
        LiveProbeAmbientCache.put(url, ForgeImageInfo(ForgeImageShape.Square, colors))
        latestOnInfo.value(url)
    }
}
