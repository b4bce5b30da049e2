package com.melsazo.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.size.Size
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Panel and probe results sit in separate caches because each analyses a different decode size of
 * the same URL.
 */
private val LivePanelAmbientCache = ForgeAmbientCache()
private val LiveProbeAmbientCache = ForgeAmbientCache()

@Composable
private fun PanelLogo(
    url: String?,
    fallbackName: String,
    onInfo: (String?) -> Unit,
) {
    // Keyed on url, so a new logo gets a fresh attempt after an earlier URL failed.
    var failed by remember(url) { mutableStateOf(false) }
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The coroutine outlives this composition pass, so it reads the latest callback, not the one
    // captured at launch.
    val currentOnInfo = rememberUpdatedState(onInfo)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 40.dp, vertical = 30.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null && !failed) {
            val targetWidth = with(density) { 240.dp.roundToPx() }
            val targetHeight = with(density) { 104.dp.roundToPx() }
            // The key includes the pixel size, so this decode never shares a memory-cache entry
            // with other sizes of the same URL. Hardware is off because hardware bitmaps cannot
            // have their pixels read for analysis.
            val request = remember(url) {
                ImageRequest.Builder(context)
                    .data(url)
                    .size(Size(targetWidth, targetHeight))
                    .allowHardware(false)
                    .memoryCacheKey("live-panel:$url:$targetWidth:$targetHeight")
                    .build()
            }
            // This is read during composition, so the first load uses Fit; Inside applies only
            // after analysis has been cached and the panel recomposes.
            val cachedInfo = LivePanelAmbientCache[url]
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onSuccess = { success: AsyncImagePainter.State.Success ->
                    if (LivePanelAmbientCache[url] != null) {
                        // This URL is already analysed, so only the callback runs.
                        currentOnInfo.value(url)
                    } else {
                        scope.launch {
                            val image = success.result.image
                            // Analysis runs off the main thread; leaving composition cancels it
                            // before the cache write.
                            val info = withContext(Dispatchers.Default) { analyzeForgeImage(image) }
                            LivePanelAmbientCache.put(url, info)
                            currentOnInfo.value(url)
                        }
                    }
                },
                onError = { failed = true },
                contentScale = if (
                    cachedInfo != null &&
                    !forgeLogoFillsPlate(
                        cachedInfo.widthPx,
                        cachedInfo.heightPx,
                        targetWidth,
                        targetHeight,
                    )
                ) {
                    // Inside keeps a logo that would not fill the plate from being scaled up.
                    ContentScale.Inside
                } else {
                    ContentScale.Fit
                },
            )
        } else {
            // Shown when there is no URL or the load failed.
            Text(
                text = forgeLogoInitials(fallbackName),
                style = ForgeCinematicType.headline.copy(
                    fontSize = 34.sp,
                    lineHeight = 36.sp,
                ),
            )
        }
    }
}

@Composable
private fun LiveAmbientProbe(
    url: String,
    onInfo: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val currentOnInfo = rememberUpdatedState(onInfo)
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .size(Size(32, 32))
            .allowHardware(false)
            .memoryCacheKey("live-probe:$url")
            .build()
    }
    // A 1 dp, fully transparent view still loads and decodes. A 32×32 decode is enough for
    // analysis. On error, a Square entry with null is cached and the callback still fires.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier
            .size(1.dp)
            .alpha(0f),
        placeholder = ColorPainter(Color.Transparent),
        error = ColorPainter(Color.Transparent),
        onSuccess = { success ->
            scope.launch {
                val image = success.result.image
                val info = withContext(Dispatchers.Default) { analyzeForgeImage(image) }
                LiveProbeAmbientCache.put(url, info)
                currentOnInfo.value(url)
            }
        },
        onError = {
            LiveProbeAmbientCache.put(url, ForgeImageInfo(ForgeImageShape.Square, null))
            currentOnInfo.value(url)
        },
    )
}
