package com.melsazo.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import coil3.size.Size
import coil3.toBitmap
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.crossfade
import kotlinx.coroutines.launch

@Composable
private fun CinematicImage(
    url: String?,
    width: Dp,
    height: Dp,
    contentScale: ContentScale,
    modifier: Modifier,
    fadeMs: Int = forgeMotionMs(260),
    alignment: Alignment = Alignment.Center,
    decodePx: Pair<Int, Int>? = null,
    onInfo: ((String, ForgeImageInfo) -> Unit)? = null,
    artKind: ForgeArtworkKind? = null,
    channelLogo: Boolean = false,
    onError: (() -> Unit)? = null
) {
    // decodePx: a width/height pair in pixels to decode the bitmap at. Null decodes
    // at the given width and height.
    if (url.isNullOrBlank()) return
    val context = LocalContext.current
    val density = LocalDensity.current
    val request = remember(url, width, height, fadeMs, decodePx, onInfo != null) {
        // Only the dp-derived size is clamped to at least 1 px. A decodePx value is used exactly
        // as given.
        val decodeWidth = decodePx?.first ?: density.run { width.roundToPx() }.coerceAtLeast(1)
        val decodeHeight = decodePx?.second ?: density.run { height.roundToPx() }.coerceAtLeast(1)
        // The request is rebuilt only when a key changes. It is keyed on whether onInfo is
        // present, not on its identity, so a new callback lambda on each recomposition does not
        // restart the load.
        ImageRequest.Builder(context)
            .data(url)
            .size(Size(decodeWidth, decodeHeight))
            .crossfade(fadeMs)
            .also { if (onInfo != null) it.allowHardware(false) }
            .also { if (channelLogo) it.memoryCacheKey("live-hero:$url:$decodeWidth:$decodeHeight") }
            .also { if (decodePx != null) it.memoryCacheKey("hero:$url:$decodeWidth:${onInfo != null}") }
            .build()
    }
    val scope = if (channelLogo) rememberCoroutineScope() else null
    // The launched coroutine reads the newest onInfo through this state, not the lambda captured
    // when successHandler was built.
    val latestOnInfo = rememberUpdatedState(onInfo)
    val errorHandler: ((AsyncImagePainter.State.Error) -> Unit)? =
        if (onError == null) null else remember(onError) { { _: AsyncImagePainter.State.Error -> onError() } }
    val successHandler: ((AsyncImagePainter.State.Success) -> Unit)? =
        if (onInfo == null) null else remember(scope, url, latestOnInfo, artKind, onInfo) {
            { success: AsyncImagePainter.State.Success ->
                if (scope != null) {
                    // This runs in a composition-scoped coroutine, so the work is cancelled if the
                    // image leaves composition before it finishes.
                    scope.launch {
                        // The cache is keyed by url alone, so later successes for the same url
                        // reuse the first result at any decode size.
                        val info = AmbientCache.get(url) ?: run {
                            val image = success.result.image
                            // If downsampling fails, colors become null, but the shape and
                            // dimensions are still reported.
                            val colors = runCatching {
                                // The image is sampled at 16x16, giving 256 pixels read with a row
                                // stride of 16.
                                val pixels = IntArray(16 * 16)
                                image.toBitmap(16, 16).getPixels(pixels, 0, 16, 0, 0, 16, 16)
                                deriveAmbientColors(pixels)
                            }.getOrNull()
                            ForgeImageInfo(classifyImageShape(image.width, image.height), colors, image.width, image.height)
                                .also { AmbientCache.put(url, it) }
                        }
                        readInfoCallback(latestOnInfo)?.invoke(url, info)
                    }
                } else {
                    val info = AmbientCache.get(url) ?: run {
                        val image = success.result.image
                        val colors = runCatching {
                            val pixels = IntArray(16 * 16)
                            image.toBitmap(16, 16).getPixels(pixels, 0, 16, 0, 0, 16, 16)
                            deriveAmbientColors(pixels)
                        }.getOrNull()
                        ForgeImageInfo(classifyImageShape(image.width, image.height), colors, image.width, image.height)
                            .also { AmbientCache.put(url, it) }
                    }
                    onInfo(url, info)
                }
            }
        }
    // Placeholder, error and fallback are all transparent, so nothing is drawn until the image
    // loads.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        placeholder = ColorPainter(Color.Transparent),
        error = ColorPainter(Color.Transparent),
        fallback = ColorPainter(Color.Transparent),
        onSuccess = successHandler,
        onError = errorHandler,
        alignment = alignment,
        contentScale = contentScale
    )
}

internal fun readInfoCallback(state: State<((String, ForgeImageInfo) -> Unit)?>): ((String, ForgeImageInfo) -> Unit)? = state.value

internal fun readSelectCallback(state: State<((String) -> Unit)?>): ((String) -> Unit)? = state.value

internal fun readEnabledCallback(state: State<(() -> Boolean)?>): (() -> Boolean)? = state.value

private fun setHeroArtwork(state: androidx.compose.runtime.MutableState<ForgeArtwork?>, artwork: ForgeArtwork?) { state.value = artwork }

private fun setHeroKey(state: androidx.compose.runtime.MutableState<String?>, value: String?) { state.value = value }

private fun readHeroLong(state: androidx.compose.runtime.State<Long>): Long = state.value

private fun readHeroString(state: androidx.compose.runtime.State<String?>): String? = state.value

private fun setHeroIndex(state: androidx.compose.runtime.MutableIntState, value: Int) { state.intValue = value }

private fun setHeroColors(state: androidx.compose.runtime.MutableState<ForgeAmbientColors?>, value: ForgeAmbientColors?) { state.value = value }

private fun readHeroColorA(state: androidx.compose.runtime.State<androidx.compose.ui.graphics.Color>): ULong = state.value.value

private fun readHeroColorB(state: androidx.compose.runtime.State<androidx.compose.ui.graphics.Color>): ULong = state.value.value

/**
 * This cache is shared by every CinematicImage in the file.
 */
private val AmbientCache = ForgeAmbientCache(64)
