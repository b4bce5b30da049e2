package com.melsazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val ContentEnd: Dp = ForgeCinematicSpacing.safeHorizontal

private val ArtBoundW: Dp = 560.dp

private val ArtBoundH: Dp = 315.dp

// Decoded-backdrop cache shared across every highlight.
private val AmbientCache = ForgeAmbientCache(64)

/**
 * The hero slot: draws the highlighted artwork, if there is one, together with the
 * image info cached for its URL.
 */
@Composable private fun cinematicHeroArtwork(onInfo: (String, ForgeImageInfo) -> Unit, state: MutableIntState, artwork: ForgeArtwork?) {
    // With no artwork nothing is composed and the index is not read.
    val highlight = artwork ?: return
    // Read so the slot recomposes whenever the hero index changes.
    state.intValue
    // This artwork's cached image info drives how it is rendered below.
    HeroArtwork(highlight, AmbientCache.get(highlight.url), onInfo)
}

// ── Rendered artwork: shape-aware ───────────────────────────────────────────

/**
 * This artwork, drawn for its shape. Panoramic art is cropped into a column of up
 * to 62% of the width; other art is fitted into 30% of the width and leaves 24dp
 * free beneath it. A hidden placement still composes the image, invisibly at 1dp.
 * Both visible cases are aligned to the end and fade in from the left.
 */
@Composable
private fun HeroArtwork(artwork: ForgeArtwork, info: ForgeImageInfo?, onInfo: (String, ForgeImageInfo) -> Unit) {
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        /** Whole device pixels to dp. */
        fun dpOf(px: Int): Dp = with(density) { px.toDp() }

        // Until info arrives the shape reads as Poster, so the art takes the non-panoramic branch.
        val shape = info?.shape ?: ForgeImageShape.Poster
        // Zero sizes are never passed on, since forgeArtPlacement runs only when info is present.
        val imageW = info?.widthPx ?: 0
        val imageH = info?.heightPx ?: 0
        val fullW = constraints.maxWidth.toFloat()
        // Constraints are in pixels. At 1920px wide the panoramic column is 1190px (1190.4
        // truncated), and the non-panoramic column is 576px.
        var columnW = (fullW * 0.62f).toInt()
        var columnH = constraints.maxHeight
        // The decode bound comes from the 62% column and full height before the narrowing below,
        // so every shape decodes against the same bound.
        val bound = forgeHeroDecodeBound(columnW, columnH)

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            val panoramic = shape == ForgeImageShape.Panoramic
            if (!panoramic) {
                columnW = (fullW * 0.3f).toInt()
            }
            // Non-panoramic art leaves 24dp free beneath it.
            if (!panoramic) {
                // At density 2.0 this takes 48px off the column height.
                columnH -= with(density) { 24.dp.roundToPx() }
            }

            // The layout rule over the pixels; until the image info is known the art
            // fills its box.
            val placement = if (info == null) {
                ForgeArtPlacement.Fill
            } else {
                forgeArtPlacement(shape, imageW, imageH, columnW, columnH)
            }

            when {
                // A hidden placement is still composed, as an invisible 1.dp box.
                placement is ForgeArtPlacement.Hidden -> CinematicImage(
                    artwork.url, maxWidth = ArtBoundW, maxHeight = ArtBoundH,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(1.dp).alpha(0f),
                    0,
                    onInfo = onInfo,
                    kind = artwork.kind,
                    decodeTargetPx = bound,
                )

                panoramic -> {
                    // Any placement other than Sized falls back to filling 62% of the width at
                    // full height.
                    val sized = placement as? ForgeArtPlacement.Sized
                    val sizeModifier = sized?.let {
                        // The end padding is outside the sized box, so the art sits 24dp in from
                        // the end.
                        Modifier.padding(end = 24.dp).size(dpOf(it.widthPx), dpOf(it.heightPx))
                    } ?: Modifier.fillMaxHeight().fillMaxWidth(0.62f)
                    CinematicImage(
                        artwork.url, maxWidth = ArtBoundW, maxHeight = ArtBoundH,
                        contentScale = ContentScale.Crop,
                        modifier = sizeModifier.fadeInFromLeft(0.42f),
                        0,
                        onInfo = onInfo,
                        kind = artwork.kind,
                        decodeTargetPx = bound,
                    )
                }

                else -> {
                    // Any placement other than Sized falls back to filling 30% of the width at
                    // full height.
                    val sized = placement as? ForgeArtPlacement.Sized
                    val sizeModifier = sized?.let {
                        Modifier.size(dpOf(it.widthPx), dpOf(it.heightPx))
                    } ?: Modifier.fillMaxHeight().fillMaxWidth(0.3f)
                    CinematicImage(
                        artwork.url, maxWidth = ArtBoundW, maxHeight = ArtBoundH,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.padding(top = 12.dp, end = ContentEnd + 16.dp, bottom = 12.dp)
                            .then(sizeModifier)
                            .fadeInFromLeft(0.12f),
                        0,
                        alignment = Alignment.CenterEnd,
                        onInfo = onInfo,
                        kind = artwork.kind,
                        decodeTargetPx = bound,
                    )
                }
            }
        }
    }
}

/**
 * Fades the content in from its left edge: transparent at the left, fully opaque
 * from [endFraction] of the width on.
 */
private fun Modifier.fadeInFromLeft(endFraction: Float): Modifier = this
    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    .drawWithContent {
        drawContent()
        // DstIn keeps the drawn content only where the gradient is opaque. Past endFraction the
        // gradient stays black, so the rest of the content stays fully visible.
        drawRect(
            brush = Brush.horizontalGradient(
                0f to Color.Transparent,
                endFraction to Color.Black,
            ),
            blendMode = BlendMode.DstIn,
        )
    }
