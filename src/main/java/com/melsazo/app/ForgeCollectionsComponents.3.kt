package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size
import kotlin.comparisons.maxOf

// Minimum decode size for cover posters.
private val CoverDecodeW = 120.dp
/**
 * With CoverDecodeW this gives a 2:3 ratio.
 */
private val CoverDecodeH = 180.dp

/** Empty cover placeholder: inset outlined frame. */
@Composable
private fun EmptyCoverFrame() {
    // Padding comes before border, so the outline is inset 10 dp from the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(10.dp)
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(8.dp)),
    )
}

/** Single poster, cropped to fill the frame. */
@Composable
private fun CoverPoster(url: String, width: Dp, height: Dp) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val fadeMs = forgeMotionMs(260)
    // Rebuilt only when url or fadeMs changes, so recompositions reuse the same request object.
    val request = remember(url, fadeMs) {
        // Needed for Dp.roundToPx().
        with(density) {
            // Decode size is never below 120x180 dp. For example, a 90x200 dp cover at density 2
            // decodes at max(90,120)=120 dp → 240 px by 200 dp → 400 px.
            ImageRequest.Builder(context)
                .data(url)
                .size(Size(
                    maxOf(width, CoverDecodeW).roundToPx(),
                    maxOf(height, CoverDecodeH).roundToPx(),
                ))
                .crossfade(fadeMs)
                .build()
        }
    }
    // Placeholder, error and fallback are all transparent, so nothing is drawn while loading, on
    // failure or for null data.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        placeholder = ColorPainter(Color.Transparent),
        error = ColorPainter(Color.Transparent),
        fallback = ColorPainter(Color.Transparent),
    )
}

/** Column of provider logos over a dimmed background. */
@Composable
private fun CoverLogos(logos: List<ForgeCollectionArt.Logo>) {
    // Logos are 44 dp tall with 8 dp gaps and centered as a group. An empty list leaves only the
    // dimmed background.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.28f))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        logos.forEach { logo ->
            ForgeCollectionLogo(
                url = logo.url,
                name = logo.name,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
            )
        }
    }
}
