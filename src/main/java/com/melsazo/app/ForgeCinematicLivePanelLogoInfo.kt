/*
 * Computes the logo result for a loaded panel image off the main thread, caches it under its URL,
 * then notifies the latest callback with that URL.
 */
package com.melsazo.app

import androidx.compose.runtime.State
import coil3.compose.AsyncImagePainter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadPanelLogoInfo(
    url: String,
    success: AsyncImagePainter.State.Success,
    latestOnInfo: State<(String) -> Unit>,
) {
    val info = withContext(Dispatchers.Default) {
        panelLogoResult(success)
    }
    LivePanelAmbientCache.put(url, info)
    latestOnInfo.value(url)
}
