package com.melsazo.app

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.crossfade
import coil3.toBitmap

private val CatalogEdgeMargin = 3.dp

/** Gap between the grid's top edge and content scrolled to its very top. */
private val CatalogGridPadTop = 4.dp

/** Vertical gap between grid rows. */
private val CatalogGridRowGap = 8.dp

/**
 * Offscreen compositing makes the DstIn rect mask only this layer's content instead of whatever
 * was drawn beneath it. The top fade appears only while the content can scroll back.
 */
private fun Modifier.catalogEdgeFade(canScrollBack: () -> Boolean, top: Dp, bottom: Dp): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // Fade distances are fractions of the laid-out height, capped at 40% each.
            val h = size.height
            // A zero height would make both fractions divide by zero, so nothing is masked.
            if (h <= 0f) return@drawWithContent
            // Each fade is a fraction of the height, for example 32px over 640px gives 0.05. The
            // 0.4 cap keeps topF at or below 1 - botF, so the gradient stops stay in order.
            val topF = if (canScrollBack()) (top.toPx() / h).coerceIn(0f, 0.4f) else 0f
            val botF = (bottom.toPx() / h).coerceIn(0f, 0.4f)
            drawRect(
                brush = Brush.verticalGradient(
                    0f to (if (topF > 0f) Color.Transparent else Color.Black),
                    topF to Color.Black,
                    1f - botF to Color.Black,
                    1f to Color.Transparent,
                ),
                blendMode = BlendMode.DstIn,
            )
        }

/** Provides a bring-into-view spec for vertical catalog lists, using the catalog edge margin as inset. */
@Composable
private fun CatalogScrollSpec(content: @Composable () -> Unit) {
    val inset = with(LocalDensity.current) { CatalogEdgeMargin.toPx() }
    // Keyed on the pixel inset, so a density change builds a new spec.
    val spec = remember(inset) { CatalogBringIntoView(inset) }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

/** Grid variant of [CatalogScrollSpec]: also given the grid's top padding, its row gap and whether
 *  the grid can scroll back. */
@Composable
private fun CatalogGridScrollSpec(state: LazyGridState, content: @Composable () -> Unit) {
    val d = LocalDensity.current
    // canScrollBack reads the state on each call, so the spec need not be rebuilt as the grid
    // scrolls.
    val spec = remember(d, state) {
        with(d) {
            CatalogGridBringIntoView(
                scrollTopInset = CatalogGridPadTop.toPx(),
                rowGap = CatalogGridRowGap.toPx(),
                bottomInset = CatalogEdgeMargin.toPx(),
                canScrollBack = { state.canScrollBackward },
            )
        }
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}

/** Catalog backdrop: the artwork cross-faded in and masked so it fades out toward the left and
 *  bottom edges. Only panoramic backdrops are shown; other artwork loads invisibly to report its
 *  image info. */
@Composable
private fun CatalogBackdropArt(
    artwork: ForgeArtwork,
    onInfo: (String, ForgeImageInfo) -> Unit,
) {
    val context = LocalContext.current
    val fade = forgeMotionMs(320)
    val isBackdrop = artwork.kind == ForgeArtworkKind.Backdrop
    // Seeded from the cache so known panoramic art shows at once, before onSuccess runs again.
    var backdropShape by remember(artwork.url) { mutableStateOf(CatalogAmbientCache.get(artwork.url)?.shape) }
    val request = remember(artwork.url, fade) {
        // allowHardware(false) keeps the bitmap readable by getPixels below. The size is part of
        // the cache key, so small and large decodes of one URL never share an entry.
        ImageRequest.Builder(context)
            .data(artwork.url)
            .size(if (isBackdrop) 640 else 64, if (isBackdrop) 360 else 96)
            .crossfade(fade)
            .allowHardware(false)
            .memoryCacheKey("catalog-art:${artwork.url}:${if (isBackdrop) 640 else 64}")
            .build()
    }
    // Lets onSuccess call the latest onInfo without rebuilding the request.
    val currentOnInfo by rememberUpdatedState(onInfo)

    // Non-backdrop artwork is loaded into an invisible 1dp image, only to report its info.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = if (isBackdrop)
            Modifier
                .fillMaxSize()
                .alpha(if (backdropShape == ForgeImageShape.Panoramic) 0.92f else 0f)
                .catalogBackdropMask()
        else
            Modifier
                .size(1.dp)
                .alpha(0f),
        placeholder = ColorPainter(Color.Transparent),
        error = ColorPainter(Color.Transparent),
        fallback = ColorPainter(Color.Transparent),
        onSuccess = { success ->
            val hit = CatalogAmbientCache.get(artwork.url)
            val info = hit ?: ForgeImageInfo(
                shape = classifyImageShape(success.result.image.width, success.result.image.height),
                ambientColors = runCatching {
                    // A 16x16 thumbnail gives 256 pixels at stride 16. If this fails,
                    // ambientColors becomes null instead of throwing.
                    val b = success.result.image.toBitmap(16, 16)
                    val pixels = IntArray(256)
                    b.getPixels(pixels, 0, 16, 0, 0, 16, 16)
                    deriveAmbientColors(pixels)
                }.getOrNull(),
                width = success.result.image.width,
                height = success.result.image.height,
            ).also { CatalogAmbientCache.put(artwork.url, it) }
            backdropShape = info.shape
            currentOnInfo(artwork.url, info)
        },
        contentScale = ContentScale.Crop,
        alignment = Alignment.TopCenter,
    )
}

/**
 * Shared by every backdrop and keyed by URL, so a hit skips reclassifying and resampling.
 */
private val CatalogAmbientCache = ForgeAmbientCache()

private fun Modifier.catalogBackdropMask(): Modifier =
    this
        .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
        .drawWithContent {
            drawContent()
            // Fade the art out toward the left edge, then toward the bottom edge.
            drawRect(
                brush = Brush.horizontalGradient(0f to Color.Transparent, 0.55f to Color.Black),
                blendMode = BlendMode.DstIn,
            )
            // Both masks multiply. The left edge is transparent and reaches full opacity at 55% of
            // the width, and the top is held at 0.85 alpha.
            drawRect(
                brush = Brush.verticalGradient(
                    0f to Color.Black.copy(alpha = 0.85f),
                    0.45f to Color.Black.copy(alpha = 0.55f),
                    1f to Color.Transparent,
                ),
                blendMode = BlendMode.DstIn,
            )
        }
