package com.melsazo.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.size.Size

// Compose helpers for collection views: a logo tile that shows initials until its
// image has loaded, and a horizontal strip whose segments are sized and coloured
// by collection type.

@Composable
fun ForgeCollectionLogo(
    url: String?,
    name: String,
    modifier: Modifier = Modifier,
    decodeW: Dp = 120.dp,
    decodeH: Dp = 72.dp,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // Reset whenever the url changes; set once the image has loaded.
    var loaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.card))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(ForgeCinematicShapes.card)),
        contentAlignment = Alignment.Center,
    ) {
        // Initials sit beneath the image while it loads, and come back if it fails. A blank name
        // shows nothing.
        if (!loaded && name.isNotBlank()) {
            Text(
                text = forgeLogoInitials(name),
                maxLines = 1,
                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3),
            )
        }
        if (url != null) {
            // Decoding at the tile's pixel size keeps bitmaps small: 120x72 dp at density 2.0
            // decodes to 240x144 px. The request is keyed on url alone.
            val request = remember(url) {
                ImageRequest.Builder(context)
                    .data(url)
                    .size(Size(density.roundToPx(decodeW), density.roundToPx(decodeH)))
                    .build()
            }
            // onError clears the loaded flag so the initials stay visible rather than leaving an
            // empty tile.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                contentScale = ContentScale.Fit,
                onSuccess = { loaded = true },
                onError = { loaded = false },
            )
        }
    }
}

@Composable
fun ForgeCollectionCompositionStrip(
    counts: ForgeCollectionCounts,
    modifier: Modifier = Modifier,
) {
    val composition = forgeCollectionComposition(counts)
    // With nothing to show, the caller's modifier is never applied, so the strip takes no space.
    if (composition.isEmpty()) return
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment's width is proportional to its value: values 3 and 1 give 75% and 25%.
        // Compose rejects a weight of zero or less.
        composition.forEach { (type, value) ->
            Box(
                modifier = Modifier
                    .weight(value)
                    .fillMaxHeight()
                    .background(forgeCollectionTypeColor(type)),
            )
        }
    }
}
