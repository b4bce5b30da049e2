/*
 * Compose building blocks for the collections screens. They cover collection covers, count labels
 * and a per-type composition strip, ambient and backdrop layers, a name dialog, a timed feedback
 * hint bar, a move banner, D-pad key helpers and small Canvas glyphs. Cover art and backdrop URLs
 * come from a ForgeCollectionCatalog through produceState: first from catalog info, then, for
 * non-live refs without an image, from cached metadata. Those URLs feed ForgeCollectionCover and
 * ForgeCollectionStageBackdrop, which load them with Coil at explicit pixel decode sizes converted
 * from Dp with the current density. Feedback messages are cleared by a delayed LaunchedEffect
 * keyed on the feedback generation.
 */
package com.melsazo.app

import android.view.KeyEvent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size
import com.melsazo.app.shared.catalog.meta.CachedMediaMetadata
import com.melsazo.app.shared.preferences.collections.CollectionId
import com.melsazo.app.shared.preferences.collections.CollectionItemAvailability
import com.melsazo.app.shared.preferences.collections.CollectionItemRef
import com.melsazo.app.shared.preferences.collections.CollectionItemType
import com.melsazo.app.shared.preferences.collections.UserCollection
import kotlin.comparisons.maxOf
import kotlin.text.take
import kotlinx.coroutines.delay

/**
 * Milliseconds passed to delay in rememberCollectionFeedback before a shown message is cleared.
 */
private const val CollectionFeedbackMs = 3_000L

// Cover tints, indexed by a collection's tint index.
private val CollectionTints: List<ForgeCollectionTint> = listOf(
    ForgeCollectionTint(Color(0xFF0E2A33), Color(0xFF1F5C6B)),
    ForgeCollectionTint(Color(0xFF1A1C3A), Color(0xFF3B3F7E)),
    ForgeCollectionTint(Color(0xFF2A1730), Color(0xFF5E3468)),
    ForgeCollectionTint(Color(0xFF2E2210), Color(0xFF6E5126)),
    ForgeCollectionTint(Color(0xFF301418), Color(0xFF6C2C35)),
    ForgeCollectionTint(Color(0xFF13281C), Color(0xFF2E5C41)),
    ForgeCollectionTint(Color(0xFF152234), Color(0xFF2F4E72)),
    ForgeCollectionTint(Color(0xFF2E1B14), Color(0xFF6B3E2B)),
)

// Tint not tied to any particular collection.
val ForgeCollectionNeutralTint =
    ForgeCollectionTint(Color(0xFF111A26), Color(0xFF1C2A3B))

// Minimum decode size for cover posters.
private val CoverDecodeW: Dp = 120.dp
/**
 * Both values are lower bounds applied with maxOf in CoverPoster. A 90 dp by 150 dp column still
 * decodes at 120 by 180 dp, so small covers do not request tiny bitmaps.
 */
private val CoverDecodeH: Dp = 180.dp

/** The cover tint for a collection, chosen by its tint index. */
fun forgeCollectionTint(id: CollectionId): ForgeCollectionTint =
    CollectionTints[forgeCollectionTintIndex(id)]

/** The accent color for a collection item type. */
fun forgeCollectionTypeColor(type: CollectionItemType): Color = when (type) {
    // The same per-type color paints the composition strip segments and the count-row dots, so
    // changing it recolors both.
    CollectionItemType.Movie -> ForgeCinematicColors.accent
    CollectionItemType.Series -> ForgeCinematicColors.gold
    CollectionItemType.Live -> ForgeCinematicColors.live
}

/**
 * Cover art for [collection]. Starts from the catalog's own artwork and, when metadata is
 * available, fills in non-live candidates without an image from cached metadata.
 */
@Composable
fun rememberCollectionCoverArt(
    collection: UserCollection,
    catalog: ForgeCollectionCatalog,
): State<List<ForgeCollectionArt>> {
    // Only the entry list is the remember key, so candidates are recomputed when entries change by
    // equality, not when other fields such as the name change.
    val munged = collection.entries
    val candidates = remember(munged) { forgeCollectionCoverCandidates(collection) }
    // Built synchronously with no cached metadata. It is the first value produceState exposes, so
    // covers show catalog artwork at once, before any cache lookup.
    val inclusive = remember(candidates, catalog) {
        candidates.mapNotNull { ref -> forgeCollectionArt(ref, catalog.info(ref), null) }
    }
    // Look up cached metadata for non-live candidates lacking artwork, then rebuild the covers.
    return produceState(inclusive, candidates, catalog) {
        // Live refs never get a cache lookup. A ref also needs one only when catalog info is
        // missing or has no imageUrl.
        val needsCache = candidates.filter { ref ->
            ref.type != CollectionItemType.Live && catalog.info(ref)?.imageUrl == null
        }
        // The reset to inclusive matters after a key change. Without it, a stale cover list from
        // the previous candidates or catalog would stay visible.
        if (needsCache.isEmpty() || catalog.metadata == null) {
            value = inclusive
        } else {
            // Capacity is at least 16 even for one or two lookups. Refs outside needsCache are
            // absent from the map, so metadata[ref] yields null for them and they are built
            // exactly as in inclusive.
            val metadata = LinkedHashMap<CollectionItemRef, CachedMediaMetadata?>(
                needsCache.size.coerceAtLeast(16),
            )
            // Lookups run one after another in the producer coroutine, in candidate order.
            for (ref in needsCache) {
                metadata[ref] = catalog.cachedMetadata(ref)
            }
            // The full list is rebuilt and assigned once, so observers see a single update rather
            // than one per lookup. Candidates for which forgeCollectionArt returns null are
            // dropped.
            value = candidates.mapNotNull { ref ->
                forgeCollectionArt(ref, catalog.info(ref), metadata[ref])
            }
        }
    }
}

/**
 * The first non-empty cached backdrop URL among the collection's non-live cover candidates,
 * or null if there is none.
 */
@Composable
fun rememberCollectionBackdrop(
    collection: UserCollection?,
    catalog: ForgeCollectionCatalog,
): State<String?> {
    // Entries act as the remember key; a null collection yields a null key and an empty candidate
    // list.
    val munged = collection?.entries
    val candidates = remember(munged) { collection?.let { forgeCollectionCoverCandidates(it) } ?: emptyList() }
    return produceState<String?>(null, candidates, catalog) {
        value = null
        // Without a metadata source no lookup is attempted and the backdrop stays null.
        if (catalog.metadata == null) return@produceState
        for (ref in candidates) {
            if (ref.type == CollectionItemType.Live) continue
            // Surrounding whitespace is trimmed and a missing URL becomes an empty string, so a
            // blank backdrop URL is treated as absent and the search moves to the next candidate.
            val backdrop = catalog.cachedMetadata(ref)?.backdropUrl?.trim().orEmpty()
            if (backdrop.isNotEmpty()) {
                // The first hit in candidate order wins, and the producer stops without looking up
                // the remaining refs.
                value = backdrop
                return@produceState
            }
        }
    }
}

/**
 * A collection cover: a tinted diagonal gradient backdrop with the cover
 * columns laid out from the right edge.
 *
 * Columns: each [ForgeCoverColumn] takes exactly one third of the cover width.
 * [ForgeCoverColumn.Poster] shows a poster, [ForgeCoverColumn.Logos] a set of
 * logos. With fewer than three columns, the remaining width on the left shows a
 * large monogram of the collection name.
 *
 * [showText] controls the name and count line at the bottom; the scrim and the
 * composition strip are always drawn.
 */
@Composable
fun ForgeCollectionCover(
    collection: UserCollection,
    columns: List<ForgeCoverColumn>,
    tint: ForgeCollectionTint,
    counts: ForgeCollectionCounts,
    focused: Boolean,
    modifier: Modifier = Modifier,
    showText: Boolean = true,
) {
    val palette = ForgeCinematicColors
    // The gradient ends at a fixed pixel offset (900, 600), not at the cover's size. With the
    // default clamp tiling, larger covers show the flat deep color beyond that point.
    BoxWithConstraints(
        modifier = modifier.background(
            Brush.linearGradient(
                colors = listOf(tint.glow, tint.deep),
                start = Offset.Zero,
                end = Offset(900f, 600f)
            )
        )
    ) {
        // Each column is a third of the width. For a 300 dp cover, columns are 100 dp wide.
        val columnWidth = maxWidth / 3
        val posterColumnCount = columns.size

        // The monogram fills the width the cover columns leave free on the left.
        if (posterColumnCount < 3) {
            // With one column on a 300 dp cover, the monogram area is 300 − 100 = 200 dp wide;
            // with none it spans the full 300 dp.
            Box(
                modifier = Modifier
                    .width(maxWidth - columnWidth * posterColumnCount)
                    .fillMaxHeight()
                    .padding(start = 14.dp, top = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // With no columns the monogram is drawn larger and slightly brighter: 72 sp at
                // 0.16 alpha instead of 52 sp at 0.12.
                Text(
                    text = forgeCollectionMonogram(collection.name),
                    style = ForgeCinematicType.display.copy(
                        color = Color.White.copy(
                            alpha = if (posterColumnCount == 0) 0.16f else 0.12f
                        ),
                        fontSize = if (posterColumnCount == 0) 72.sp else 52.sp,
                        lineHeight = if (posterColumnCount == 0) 74.sp else 54.sp
                    ),
                    maxLines = 1
                )
            }
        }

        // The outlined frame appears only when the collection has no entries. It is drawn beneath
        // the column row and the scrim.
        if (collection.entries.isEmpty()) {
            EmptyCoverFrame()
        }

        // Right side: poster and logo columns, top to bottom.
        Row(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight(),
            verticalAlignment = Alignment.Top,
        ) {
            // Columns are packed against the right edge in list order. The 2 dp start padding
            // inside each third leaves a thin gap of backdrop between adjacent columns.
            columns.forEach { column ->
                Box(
                    modifier = Modifier
                        .width(columnWidth)
                        .fillMaxHeight()
                        .padding(start = 2.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // maxHeight is read through the BoxWithConstraints label because the inner Box
                    // scope has no constraints of its own. The poster needs the cover's full
                    // height for its decode size.
                    when (column) {
                        is ForgeCoverColumn.Poster -> CoverPoster(
                            url = column.art.url,
                            width = columnWidth,
                            height = this@BoxWithConstraints.maxHeight
                        )
                        is ForgeCoverColumn.Logos -> CoverLogos(column.logos)
                    }
                }
            }
        }

        // Readability scrim over the art for the bottom text block.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color.Transparent,
                            0.42f to Color.Transparent,
                            1f to palette.bg0.copy(alpha = 0.94f)
                        )
                    )
                )
                .background(
                    Brush.horizontalGradient(
                        // Darkest at the left edge, transparent from 55% of the width on.
                        colorStops = arrayOf(
                            0f to palette.bg0.copy(alpha = 0.55f),
                            0.55f to Color.Transparent,
                        )
                    )
                )
        )

        // Name and count line, only when text is shown.
        if (showText) {
            // Anchored to the bottom-left with 14 dp side insets, above the 3 dp composition strip
            // that is drawn after it.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = collection.name,
                    style = ForgeCinematicType.titleL.copy(
                        color = palette.text1,
                        fontSize = 18.sp,
                        lineHeight = 22.sp
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // forgeCollectionCountLine joins an empty part list into an empty string, and
                // ifEmpty then swaps in the empty-collection resource text.
                Text(
                    text = forgeCollectionCountLine(counts).ifEmpty {
                        stringResource(R.string.collections_cover_empty)
                    },
                    style = ForgeCinematicType.caption.copy(
                        color = if (focused) palette.text1 else palette.text2
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // Always-visible proportion strip along the bottom edge.
        ForgeCollectionCompositionStrip(
            counts = counts,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .height(3.dp),
        )
    }
}

/** Empty cover placeholder: inset outlined frame. */
@Composable
private fun EmptyCoverFrame() {
    // Padding comes before the border, so the rounded outline sits 10 dp inside the cover edges.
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
    // The request below is remembered by url and fade duration only. Width, height, density and
    // context are not keys.
    val context = LocalContext.current
    val density = LocalDensity.current
    val fadeMs = forgeMotionMs(260)
    // maxOf picks the larger Dp on each axis. With a 100 by 200 dp column at density 2, the decode
    // size is 240 by 400 px.
    val request = remember(url, fadeMs) {
        with(density) {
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
    // Transparent painters for placeholder, error and fallback let the tinted gradient show
    // through while loading, after a failure, or with no data.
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
    // The logos are centered vertically as a group with 8 dp gaps. Each tile is 44 dp tall and
    // fills the column's width.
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
    // Decode size comes from decodeW and decodeH, 120 by 72 dp by default, converted to pixels
    // once per url.
    val context = LocalContext.current
    val density = LocalDensity.current
    // Reset whenever the url changes; set once the image has loaded.
    var loaded by remember(url) { mutableStateOf(false) }
    // Clip comes before the background so the translucent fill follows the rounded card corners.
    // The border is drawn with the same shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.card))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(ForgeCinematicShapes.card)),
        contentAlignment = Alignment.Center,
    ) {
        // Initials stand in until the image reports success. A failed load sets loaded back to
        // false, so the initials remain. A blank name shows nothing.
        if (!loaded && name.isNotBlank()) {
            Text(
                text = forgeLogoInitials(name),
                maxLines = 1,
                style = ForgeCinematicType.tag.copy(color = ForgeCinematicColors.text3),
            )
        }
        // With a null url only the tinted box and initials are composed, and loaded never becomes
        // true.
        if (url != null) {
            val request = remember(url) {
                ImageRequest.Builder(context)
                    .data(url)
                    .size(Size(with(density) { decodeW.roundToPx() }, with(density) { decodeH.roundToPx() }))
                    .build()
            }
            // ContentScale.Fit with 8 by 6 dp insets keeps the whole logo visible inside the tile,
            // whatever its aspect ratio.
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

/**
 * Renders forgeCollectionComposition's (type, value) pairs as side-by-side colored segments. Each
 * value is used as a Row weight.
 */
@Composable
fun ForgeCollectionCompositionStrip(
    counts: ForgeCollectionCounts,
    modifier: Modifier = Modifier,
) {
    val composition = forgeCollectionComposition(counts)
    // An empty composition draws nothing, not even an empty row.
    if (composition.isEmpty()) return
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
    ) {
        // Row weights must be positive, so every value reaching here has to be above zero. Values
        // 3 and 1 give segments of 3/4 and 1/4 of the width.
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

/** A compact per-type count line for a collection (e.g. "5 movies · 2 series"). */
@Composable
fun forgeCollectionCountLine(counts: ForgeCollectionCounts): String =
    forgeCollectionCountParts(counts).map {
        // Each part becomes pluralized text. The parts are joined with " · ", and an empty part
        // list produces an empty string.
        forgeCollectionCountText(it.type, it.count)
    }.joinToString(" · ")

@Composable
fun forgeCollectionCountText(type: CollectionItemType?, count: Int): String = when (type) {
    // The count is passed twice: once to choose the plural form, once as the format argument. A
    // null type uses the generic items plural.
    null -> pluralStringResource(R.plurals.collections_count_items, count, count)
    CollectionItemType.Movie -> pluralStringResource(R.plurals.collections_count_movies, count, count)
    CollectionItemType.Series -> pluralStringResource(R.plurals.collections_count_series, count, count)
    CollectionItemType.Live -> pluralStringResource(R.plurals.collections_count_channels, count, count)
}

/**
 * Collection content summary rendered as one count label per part, each typed part led by a colored dot.
 */
@Composable
fun ForgeCollectionCountRow(
    counts: ForgeCollectionCounts,
    modifier: Modifier = Modifier
) {
    // Uses the same parts as forgeCollectionCountLine, so the row and the cover's count line
    // always list the same counts in the same order.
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
                // Only typed parts get the 7 dp colored dot. A null-type part shows bare text in
                // the brighter text1 color, the others use text2.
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
    // Both colors animate with the same duration, so the glow and the wash shift together when the
    // tint changes.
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
    // The glow is centered on the top-left corner with a fixed 1500 px radius, fading from 0.55
    // alpha to transparent.
    val brush = Brush.radialGradient(
        colorStops = arrayOf(0f to animatedGlow.copy(alpha = 0.55f), 1f to Color.Transparent),
        center = Offset(0f, 0f),
        radius = 1500f
    )

    // Layers are painted in order: the solid base, the top-left glow, then the deep wash. The wash
    // is centered at fixed pixels (2200, 1300), so on a 1920 by 1080 px layout its center lies
    // past the bottom-right corner.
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

/**
 * Feathers an art panel: fades it out toward its start edge and toward its bottom.
 * Offscreen composite so DstIn only fades this layer, never whatever sits behind it.
 */
internal fun Modifier.forgeCollectionArtMask(): Modifier = graphicsLayer(
    compositingStrategy = CompositingStrategy.Offscreen,
).drawWithContent {
    // The content is drawn first. Each following DstIn rect then multiplies the content's alpha by
    // the gradient's alpha.
    drawContent()
    // Fades the left 40 percent of the width. At 20 percent across, alpha is halfway between
    // transparent and opaque, so 0.5.
    drawRect(
        brush = Brush.horizontalGradient(
            0.0f to Color.Transparent,
            0.4f to Color.Black,
        ),
        blendMode = BlendMode.DstIn,
    )
    // Caps alpha at 0.9 at the top, 0.6 at 40 percent down and 0 at the bottom. Combined with the
    // horizontal pass, a top pixel at 20 percent across ends at 0.5 × 0.9 = 0.45.
    drawRect(
        brush = Brush.verticalGradient(
            0.0f to Color.Black.copy(alpha = 0.90f),
            0.4f to Color.Black.copy(alpha = 0.60f),
            1.0f to Color.Transparent,
        ),
        blendMode = BlendMode.DstIn,
    )
}

/**
 * The image half of the collection stage, drawn at the top end of the available space and decoded
 * with the same bound the hero treatments use.
 */
@Composable
internal fun ForgeCollectionStageBackdrop(
    url: String?,
    modifier: Modifier = Modifier,
    widthFraction: Float = 0.68f,
) {
    // Without a url nothing is composed, not even the constraint box.
    if (url == null) return

    val context = LocalContext.current
    val density = LocalDensity.current
    val motionDurationMs = forgeMotionMs(320)

    BoxWithConstraints(modifier = modifier) {
        // With 1000 dp of width and the default fraction, the art is 680 dp wide, leaving the left
        // 320 dp free.
        val artWidth = maxWidth * widthFraction
        // The art size is converted to pixels and passed to forgeHeroDecodeBound. Its pair is used
        // as the Coil decode width and height.
        val bound = forgeHeroDecodeBound(
            density.run { artWidth.roundToPx() },
            density.run { maxHeight.roundToPx() },
        )
        // Unlike CoverPoster, the bound is a key here, so a size change that alters the bound
        // builds a new request.
        val model = remember(url, bound, motionDurationMs) {
            ImageRequest.Builder(context)
                .data(url)
                .size(Size(bound.first, bound.second))
                .crossfade(motionDurationMs)
                .build()
        }
        // TopEnd alignment pins the art to the right edge, and the mask fades it toward its left
        // edge and its bottom.
        AsyncImage(
            model = model,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .width(artWidth)
                .fillMaxHeight()
                .forgeCollectionArtMask(),
            placeholder = ColorPainter(Color.Transparent),
            error = ColorPainter(Color.Transparent),
            contentScale = ContentScale.Crop,
        )
    }
}

internal fun forgeCollectionStateBadge(
    availability: CollectionItemAvailability,
): ForgeCollectionStateBadge = when (availability) {
    // Only TemporarilyUnavailable gets a badge. Available and Unresolved share None, and the when
    // lists every case, so a new availability value must be mapped here before this compiles.
    CollectionItemAvailability.TemporarilyUnavailable -> ForgeCollectionStateBadge.Unavailable
    CollectionItemAvailability.Available,
    CollectionItemAvailability.Unresolved,
    -> ForgeCollectionStateBadge.None
}

@Composable
internal fun ForgeCollectionNameDialog(
    title: String,
    accent: String,
    initialName: String,
    onDismiss: () -> Unit,
    saveLabel: String,
    onSave: (String) -> Unit
) {
    // The name state is re-seeded when initialName changes. The error flag is not keyed and keeps
    // its value across such changes.
    val nameState = remember(initialName) { mutableStateOf(initialName) }
    val errorState = remember { mutableStateOf(false) }
    val nameRequester = remember { FocusRequester() }
    val saveRequester = remember { FocusRequester() }

    // Shows the empty-name error instead of saving when the name is not usable.
    fun save() {
        // forgeCollectionNameToSave returns null for a name that cannot be saved. Only a non-null
        // result reaches onSave, and the error flag is cleared first.
        val name = forgeCollectionNameToSave(nameState.value)
        if (name == null) {
            errorState.value = true
        } else {
            errorState.value = false
            onSave(name)
        }
    }

    // Runs once when the dialog first composes. requestFocus throws if the requester is not yet
    // attached to a node, and runCatching swallows that so the dialog still opens.
    LaunchedEffect(Unit) {
        runCatching { nameRequester.requestFocus() }
    }

    Dialog(onDismissRequest = onDismiss) {
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .width(560.dp)
                    .background(ForgeCinematicColors.surface2, RoundedCornerShape(ForgeCinematicShapes.tile))
                    .padding(ForgeCinematicSpacing.s24),
                verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12)
            ) {
                Text(
                    stringResource(R.string.collections_eyebrow).uppercase(),
                    style = ForgeCinematicType.eyebrow,
                    maxLines = 1
                )
                Text(title, style = ForgeCinematicType.titleL)
                val fieldLabel = stringResource(R.string.collections_name_field)
                // Input is cut to 80 characters. The error is only re-evaluated while it is
                // already shown, so typing never raises it before the first save attempt, but
                // fixing the name clears it live.
                ForgeTvSearchField(
                    value = nameState.value,
                    onValueChange = {
                        nameState.value = it.take(80)
                        if (errorState.value) errorState.value = forgeCollectionNameToSave(nameState.value) == null
                    },
                    label = fieldLabel,
                    identity = "collection-name-${accent}",
                    tvFocusRequester = nameRequester,
                    upFocusRequester = FocusRequester.Cancel,
                    rightFocusRequester = saveRequester,
                    onFocused = { },
                    onMoveDown = { runCatching { saveRequester.requestFocus() } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    cinematic = true
                )
                // A single space keeps the error line's height reserved, so the buttons do not
                // jump when the message appears.
                Text(
                    text = if (errorState.value) stringResource(R.string.collections_name_empty) else " ",
                    style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.danger),
                    maxLines = 1
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s12, Alignment.End)
                ) {
                    ForgeCinematicSecondaryButton(stringResource(R.string.action_cancel), onClick = onDismiss)
                    // saveRequester lets right and down from the name field land on Save.
                    ForgeCinematicPrimaryButton(
                        text = saveLabel,
                        modifier = Modifier.focusRequester(saveRequester),
                        onClick = { save() }
                    )
                }
            }
        }
    }
}

@Composable
fun rememberCollectionFeedback(): ForgeCollectionFeedback {
    // One feedback object per call site, kept across recompositions.
    val feedback = remember { ForgeCollectionFeedback() }
    // Each new generation restarts the timer; a shown message is cleared after three seconds.
    LaunchedEffect(feedback.generation) {
        // With no message nothing is scheduled, so changes of generation while the message is null
        // never trigger a clear.
        if (feedback.message != null) {
            delay(CollectionFeedbackMs)
            feedback.clear()
        }
    }
    return feedback
}

@Composable
fun ForgeCollectionHintBar(
    feedback: String?,
    hints: List<Pair<String, String>>,
    highlight: Boolean,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(28.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With feedback present, a check glyph and the message take the left side. The message's
        // weight lets it ellipsize instead of pushing the hints off the bar.
        if (feedback != null) {
            ForgeGlyphCheck(
                tint = ForgeCinematicColors.success,
                size = 14.dp,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = feedback,
                style = ForgeCinematicType.label.copy(color = ForgeCinematicColors.text1),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        } else {
            // Without feedback, the weighted spacer still pushes the hints to the end of the bar.
            Spacer(Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pair is (key caption, label text).
            hints.forEach { (key, label) ->
                CollectionKeyHint(key = key, label = label, highlight = highlight)
            }
        }
    }
}

@Composable
private fun CollectionKeyHint(key: String, label: String, highlight: Boolean) {
    // The highlight flag tints every hint at once, both the key box and its label.
    val tint = if (highlight) ForgeCinematicColors.accent else ForgeCinematicColors.text2
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The key caption sits in a 1 dp outline drawn at half of the tint's alpha.
        Text(
            text = key,
            style = ForgeCinematicType.tag.copy(color = tint, fontSize = 10.sp),
            maxLines = 1,
            modifier = Modifier
                .border(1.dp, tint.copy(alpha = 0.5f), shape = RoundedCornerShape(4.dp))
                .padding(horizontal = 5.dp, vertical = 1.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(label, style = ForgeCinematicType.caption.copy(color = tint), maxLines = 1)
    }
}

/**
 * Pill-shaped banner shown while a collection tile is being moved: the
 * tile's label plus its current position out of the total.
 */
@Composable
fun ForgeCollectionMoveBanner(
    label: String,
    position: Int,
    total: Int,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.accentSoft)
            .padding(horizontal = 18.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        ForgeGlyphMove(ForgeCinematicColors.accent)
        Spacer(Modifier.width(10.dp))
        // weight(1f, fill = false) lets a long label shrink and ellipsize without stretching short
        // labels. The position text always keeps its space.
        Text(
            label,
            style = ForgeCinematicType.titleM.copy(
                color = ForgeCinematicColors.accent,
                fontSize = 15.sp
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        Spacer(Modifier.width(14.dp))
        // For example, position 3 and total 10 are passed to the string resource as its two format
        // arguments.
        Text(
            stringResource(R.string.collections_move_position, position, total),
            style = ForgeCinematicType.caption.copy(color = ForgeCinematicColors.text2),
            maxLines = 1
        )
    }
}

/**
 * Maps a D-pad keydown to a grid index delta, or null for any key that is
 * not horizontal/vertical directional navigation.
 */
internal fun ComposeKeyEvent.forgeGridDelta(columns: Int): Int? {
    // Only key-down events count, so each press moves once and the matching key-up is ignored.
    // Auto-repeated key-downs from a held key each count.
    if (nativeKeyEvent.action != KeyEvent.ACTION_DOWN) return null
    return when (nativeKeyEvent.keyCode) {
        KeyEvent.KEYCODE_DPAD_LEFT -> -1
        KeyEvent.KEYCODE_DPAD_RIGHT -> 1
        // Up and down move by a whole row. In a 4-column grid, up from index 6 gives −4, so index
        // 2. The result is a delta only; bounds are not checked here.
        KeyEvent.KEYCODE_DPAD_UP -> -columns
        KeyEvent.KEYCODE_DPAD_DOWN -> columns
        else -> null
    }
}

/**
 * True only on release of D-pad center, Enter or numpad Enter. The press itself is not matched.
 */
internal fun ComposeKeyEvent.forgeIsCenterUp(): Boolean =
    (nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        nativeKeyEvent.keyCode == KeyEvent.KEYCODE_ENTER ||
        nativeKeyEvent.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) &&
        nativeKeyEvent.action == KeyEvent.ACTION_UP

/**
 * Matches both the press and the release of Back, since the action is not checked.
 */
internal fun ComposeKeyEvent.forgeIsBack(): Boolean = nativeKeyEvent.keyCode == KeyEvent.KEYCODE_BACK

/**
 * Consumes KEYCODE_MENU key events and calls [onMenu] when the menu key is
 * released; all other keys pass through.
 */
internal fun Modifier.forgeMenuKey(onMenu: () -> Unit): Modifier =
    onPreviewKeyEvent { event: ComposeKeyEvent ->
        val key = event.nativeKeyEvent
        // Returning false lets every non-menu key continue to other handlers.
        if (key.keyCode != KeyEvent.KEYCODE_MENU) return@onPreviewKeyEvent false
        // Both the press and the release are consumed, so the menu key never reaches later
        // handlers. onMenu runs once per press, on release.
        if (key.action == KeyEvent.ACTION_UP) onMenu()
        true
    }

/**
 * Vector glyphs drawn with Compose primitives: 2 px round strokes on
 * 16 dp canvases by default.
 */
@Composable fun ForgeGlyphPlus(tint: Color, size: Dp = 16.dp) {
    // Both strokes span 18 to 82 percent of the canvas. At 16 dp and density 2 that is 5.76 to
    // 26.24 px of 32 px.
    Canvas(Modifier.size(size)) {
        val s = 2.dp.toPx()
        val cx = this.size.width * 0.5f
        // vertical
        drawLine(tint, Offset(cx, this.size.height * 0.18f), Offset(cx, this.size.height * 0.82f), s, StrokeCap.Round)
        val cy = this.size.height * 0.5f
        // horizontal
        drawLine(tint, Offset(this.size.width * 0.18f, cy), Offset(this.size.width * 0.82f, cy), s, StrokeCap.Round)
    }
}

/** Outlined circle with a horizontal stroke through its middle. */
@Composable fun ForgeGlyphMinus(tint: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        val s = 2.dp.toPx()
        val w = this.size.width
        val cy = this.size.height * 0.5f
        // The circle uses drawCircle's default center with a radius of 40 percent of the width.
        // The 32 to 68 percent bar stays inside it.
        drawCircle(tint, w * 0.4f, style = Stroke(1.6.dp.toPx()))
        drawLine(tint, Offset(w * 0.32f, cy), Offset(w * 0.68f, cy), s, StrokeCap.Round)
    }
}

// This file holds a slice of the icon-drawing code: three glyph composables
// (edit, trash and move) that each paint a simple stroked outline on a canvas.
@Composable
fun ForgeGlyphEdit(tint: Color, size: Dp = 16.dp) {
    // The closed path traces a five-point outline slanting from the bottom-left toward the
    // top-right. The round join softens its corners; the butt cap has no ends to affect on a
    // closed path.
    Canvas(Modifier.size(size)) {
        val sw = 1.7.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        val path = Path().apply {
            moveTo(w * 0.16f, h * 0.84f)
            lineTo(w * 0.22f, h * 0.62f)
            lineTo(w * 0.66f, h * 0.18f)
            lineTo(w * 0.82f, h * 0.34f)
            lineTo(w * 0.38f, h * 0.78f)
            close()
        }
        drawPath(
            path = path,
            color = tint,
            style = Stroke(
                width = sw,
                cap = StrokeCap.Butt,
                join = StrokeJoin.Round,
            )
        )
    }
}

@Composable
fun ForgeGlyphTrash(tint: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        val sw = 1.7.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        // The wide stroke at 26 percent of the height is the lid; the short one at 14 percent sits
        // above it.
        drawLine(tint, Offset(w * 0.16f, h * 0.26f), Offset(w * 0.84f, h * 0.26f), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.4f, h * 0.14f), Offset(w * 0.6f, h * 0.14f), sw, StrokeCap.Round)
        // The body path is left open, so its top edge stays unstroked below the lid.
        val path = Path().apply {
            moveTo(w * 0.24f, h * 0.3f)
            lineTo(w * 0.3f, h * 0.88f)
            lineTo(w * 0.7f, h * 0.88f)
            lineTo(w * 0.76f, h * 0.3f)
        }
        drawPath(path, tint, style = Stroke(width = sw, cap = StrokeCap.Butt, join = StrokeJoin.Round))
    }
}

@Composable
fun ForgeGlyphMove(tint: Color, size: Dp = 16.dp) {
    Canvas(Modifier.size(size)) {
        val sw = 1.7.dp.toPx()
        val w = this.size.width
        val h = this.size.height
        val cx = w / 2f
        val cy = h / 2f
        // Arrowhead arms are 14 percent of the width. At 16 dp and density 2 that is 4.48 px, on
        // 32 px shafts running from 10 to 90 percent.
        val arm = w * 0.14f
        // Vertical shaft
        drawLine(tint, Offset(cx, h * 0.10f), Offset(cx, h * 0.90f), sw, StrokeCap.Round)
        // Horizontal shaft
        drawLine(tint, Offset(w * 0.10f, cy), Offset(w * 0.90f, cy), sw, StrokeCap.Round)
        // Arrowheads at each end.
        drawLine(tint, Offset(cx - arm, h * 0.10f + arm), Offset(cx, h * 0.10f), sw, StrokeCap.Round)
        // Each pair of strokes meets at a shaft tip from both sides, 45 degrees off the shaft.
        // This pair and the one before form the top and bottom heads; the last two pairs form the
        // left and right heads.
        drawLine(tint, Offset(cx + arm, h * 0.10f + arm), Offset(cx, h * 0.10f), sw, StrokeCap.Round)
        drawLine(tint, Offset(cx - arm, h * 0.90f - arm), Offset(cx, h * 0.90f), sw, StrokeCap.Round)
        drawLine(tint, Offset(cx + arm, h * 0.90f - arm), Offset(cx, h * 0.90f), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.10f + arm, cy - arm), Offset(w * 0.10f, cy), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.10f + arm, cy + arm), Offset(w * 0.10f, cy), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.90f - arm, cy - arm), Offset(w * 0.90f, cy), sw, StrokeCap.Round)
        drawLine(tint, Offset(w * 0.90f - arm, cy + arm), Offset(w * 0.90f, cy), sw, StrokeCap.Round)
    }
}

// Right-pointing arrow: a horizontal shaft with two head strokes meeting at its tip.
@Composable
fun ForgeGlyphOpen(tint: Color, size: Dp = 16.dp) {
    // Fully qualified, though it is the same Canvas imported at the top.
    androidx.compose.foundation.Canvas(modifier = Modifier.size(size)) {
        val stroke = 1.7.dp.toPx()
        val start = Offset(x = this.size.width * 0.18f, y = this.size.height * 0.5f)
        val center = Offset(x = this.size.width * 0.78f, y = this.size.height * 0.5f)
        drawLine(color = tint, start = start, end = center, strokeWidth = stroke, cap = StrokeCap.Round)
        // Both head strokes start at 56 percent across, one above and one below the shaft (28 and
        // 72 percent of the height), and meet at the tip at 78 percent.
        drawLine(
            color = tint,
            start = Offset(x = this.size.width * 0.56f, y = this.size.height * 0.28f),
            end = center,
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
        drawLine(
            color = tint,
            start = Offset(x = this.size.width * 0.56f, y = this.size.height * 0.72f),
            end = center,
            strokeWidth = stroke,
            cap = StrokeCap.Round
        )
    }
}

// Three horizontal dots centred vertically.
@Composable
fun ForgeGlyphMore(tint: Color, size: Dp = 16.dp) {
    androidx.compose.foundation.Canvas(modifier = Modifier.size(size)) {
        // Dot radius is fixed in dp, not scaled with the glyph. At 16 dp the centers are 4.48 dp
        // apart with 3.2 dp diameters, leaving about a 1.28 dp gap.
        val dot = 1.6.dp.toPx()
        val center = this.size.height * 0.5f
        listOf(0.22f, 0.5f, 0.78f).forEach { x ->
            drawCircle(color = tint, radius = dot, center = Offset(this.size.width * x, center))
        }
    }
}
