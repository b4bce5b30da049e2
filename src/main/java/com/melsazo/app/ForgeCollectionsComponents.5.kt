package com.melsazo.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import com.melsazo.app.shared.preferences.collections.CollectionItemType

/** A compact per-type count line for a collection (e.g. "5 movies · 2 series"). */
@Composable
fun forgeCollectionCountLine(counts: ForgeCollectionCounts): String =
    forgeCollectionCountParts(counts).map {
        forgeCollectionCountText(it.type, it.count)
    }.joinToString(" · ")

/**
 * The when covers every enum value plus null, so a new CollectionItemType will not compile until
 * it gets its own plural resource.
 */
@Composable
fun forgeCollectionCountText(type: CollectionItemType?, count: Int): String = when (type) {
    // A null type marks an untyped total and uses the generic items plural.
    null -> pluralStringResource(R.plurals.collections_count_items, count, count)
    CollectionItemType.MOVIE -> pluralStringResource(R.plurals.collections_count_movies, count, count)
    CollectionItemType.SERIES -> pluralStringResource(R.plurals.collections_count_series, count, count)
    CollectionItemType.CHANNEL -> pluralStringResource(R.plurals.collections_count_channels, count, count)
}

/**
 * Collection content summary rendered as one count label per part, each typed part led by a colored dot.
 */
@Composable
fun ForgeCollectionCountRow(
    counts: ForgeCollectionCounts,
    modifier: Modifier = Modifier
) {
    val parts = forgeCollectionCountParts(counts)

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        parts.forEach { part ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Untyped parts get no dot and no spacer, so their text starts flush.
                if (part.type != null) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .background(
                                color = forgeCollectionTypeColor(part.type),
                                shape = RoundedCornerShape(4.dp)
                            )
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    text = forgeCollectionCountText(part.type, part.count),
                    maxLines = 1,
                    style = ForgeCinematicType.label.copy(
                        color = if (part.type == null) {
                            // The untyped total uses text1, while typed parts use text2.
                            ForgeCinematicColors.text1
                        } else {
                            ForgeCinematicColors.text2
                        }
                    )
                )
            }
        }
    }
}

/**
 * Collection-area ambient layer: a fixed base color under an animated glow from the top-left
 * and a deeper wash toward the bottom-right, both following [tint].
 */
@Composable
fun ForgeCollectionAmbience(
    tint: ForgeCollectionTint,
    modifier: Modifier = Modifier
) {
    // Both color animations share this duration, so glow and wash reach a new tint together.
    val motionMs = forgeMotionMs(320)
    val animatedGlow by animateColorAsState(
        targetValue = tint.glow,
        animationSpec = tween(motionMs),
        label = "collection-glow"
    )
    val animatedDeep by animateColorAsState(
        targetValue = tint.deep,
        animationSpec = tween(motionMs),
        label = "collection-deep"
    )
    // The glow starts at 55% alpha at the corner and fades to transparent 1500 px out.
    val brush = Brush.radialGradient(
        colorStops = arrayOf(0f to animatedGlow.copy(alpha = 0.55f), 1f to Color.Transparent),
        center = Offset(0f, 0f),
        radius = 1500f
    )

    // Backgrounds paint in order: the base color first, then the top-left glow, then the
    // bottom-right wash over both. Offsets and radii are raw pixels, not dp, so the glows cover
    // less of a larger screen.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ForgeCinematicColors.bg)
            .background(brush)
            .background(
                Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to animatedDeep.copy(alpha = 0.60f),
                        1f to Color.Transparent
                    ),
                    center = Offset(2200f, 1300f),
                    radius = 1500f
                )
            )
    )
}
