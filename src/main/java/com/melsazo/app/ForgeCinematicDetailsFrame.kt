/*
 * Builds the details screens for a TV interface in Compose. The central piece is a layered frame:
 * a base fill and a colour gradient come first, then one piece of artwork aligned to the right
 * edge, then scrims, and finally the caller's content on top. The frame tries each artwork in
 * turn. A failed load or an unsuitable shape moves an index on to the next one. A successful load
 * stores the image's size and, when dynamic backgrounds are on, colours sampled from it; these set
 * the artwork's box and the gradient. The smaller helpers build text, images, a metadata line,
 * toggle buttons, and a status screen that reuses the frame and moves focus after one frame.
 */
package com.melsazo.app

import androidx.annotation.StringRes
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text

import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.allowHardware
import coil3.request.crossfade
import coil3.size.Size
import coil3.toBitmap

import com.melsazo.app.i18n.ForgeFormats

import java.text.NumberFormat

/** Shared immersive backdrop and artwork frame for details screens. */
@Composable
internal fun CinematicDetailsFrame(
    artwork: List<ForgeArtwork>,
    dynamicBackground: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val palette = ForgeCinematicColors
    // Points at the artwork being tried and restarts at 0 whenever the list changes. Once it runs
    // past the end, selected is null, so no image is drawn and the gradient keeps the palette
    // colours.
    val index = remember(artwork) { mutableIntStateOf(0) }
    val selected = artwork.getOrNull(index.intValue)
    // Resets to null whenever the selected artwork or the dynamic flag changes. Until onSuccess
    // fills it, there is no placement and the image stays invisible.
    val info = remember(dynamicBackground, selected) { mutableStateOf<ForgeImageInfo?>(null) }
    // Sampled colours count only when dynamicBackground is on; otherwise both gradient ends
    // animate back to the palette surfaces.
    val colors = info.value?.takeIf { dynamicBackground }?.colors
    val motion = forgeMotionMs(320)
    val leftColor by animateColorAsState(
        colors?.primary ?: palette.surface2,
        tween(motion),
    )
    val rightColor by animateColorAsState(
        colors?.secondary ?: palette.surface1,
        tween(motion),
    )

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(palette.bg)) {
        // The left 35% stays plain bg, then the gradient blends to rightColor at 72% and ends on
        // leftColor at the right edge.
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to palette.bg,
                    0.35f to palette.bg,
                    0.72f to rightColor,
                    1f to leftColor,
                ),
            ),
        )
        selected?.let { artwork ->
            val context = LocalContext.current
            val density = LocalDensity.current
            val backdrop = artwork.kind == ForgeArtworkKind.Backdrop
            // With a width of 1000dp, a backdrop gets 760dp by the full height. A poster gets
            // min(280dp, 190dp) = 190dp wide and min(72% of height, 285dp) tall.
            val artworkWidth = if (backdrop) maxWidth * 0.76f else minOf(maxWidth * 0.28f, 190.dp)
            val artworkHeight = if (backdrop) maxHeight else minOf(
                maxHeight * 0.72f,
                artworkWidth * 1.5f,
            )
            val widthPx = with(density) { artworkWidth.roundToPx() }
            val heightPx = with(density) { artworkHeight.roundToPx() }
            val bound = forgeHeroDecodeBound(widthPx, heightPx)
            // When dynamicBackground is on, hardware bitmaps are turned off because the success
            // path reads pixels with getPixels, which a hardware bitmap does not allow.
            val request = remember(context, artwork, bound, dynamicBackground) {
                ImageRequest.Builder(context)
                    .data(artwork.url)
                    .size(Size(bound.first, bound.second))
                    .allowHardware(!dynamicBackground)
                    .build()
            }
            // Stays null until a load has filled info, so the first pass always uses the computed
            // box at zero alpha.
            val placement = info.value?.let {
                detailsArtPlacement(artwork.kind, it, widthPx, heightPx)
            }
            // Only a Sized placement swaps in its exact pixel box, converted to dp. Every other
            // case keeps artworkWidth by artworkHeight.
            val artModifier = if (placement is ForgeArtPlacement.Sized) {
                with(density) { Modifier.size(placement.widthPx.toDp(), placement.heightPx.toDp()) }
            } else {
                Modifier.size(artworkWidth, artworkHeight)
            }
            // Records which index this request belongs to. Callbacks that arrive after the index
            // has moved on then change nothing.
            val attempt = index.intValue
            // Keying on the artwork gives each candidate its own AsyncImage instead of reusing the
            // state of the previous one.
            key(artwork) {
                AsyncImage(
                    model = request,
                    contentDescription = null,
                    onSuccess = { success ->
                        if (index.intValue == attempt) {
                            val image = success.result.image
                            val raw = ForgeImageInfo(
                                shape = classifyImageShape(image.width, image.height),
                                colors = null,
                                widthPx = image.width,
                                heightPx = image.height,
                            )
                            // A Backdrop whose measured shape is not Panoramic comes back Hidden.
                            // In that case the index moves on and info is left unset.
                            if (detailsArtPlacement(artwork.kind, raw, widthPx, heightPx) ==
                                ForgeArtPlacement.Hidden
                            ) {
                                // An unsuitable backdrop falls back to the next artwork.
                                index.intValue += 1
                            } else {
                                // The image is scaled to 16×16, and those 256 pixels go to
                                // deriveAmbientColors. Any exception becomes null colours, so the
                                // image still shows and only the gradient keeps the palette.
                                val sampled = if (dynamicBackground) {
                                    runCatching {
                                        image.toBitmap(16, 16).let { bitmap ->
                                            val pixels = IntArray(256)
                                            bitmap.getPixels(pixels, 0, 16, 0, 0, 16, 16)
                                            deriveAmbientColors(pixels)
                                        }
                                    }.getOrNull()
                                } else {
                                    null
                                }
                                // Writing info recomposes the frame: the placement is computed,
                                // the image's alpha turns to 1, and the gradient colours start
                                // animating.
                                info.value = raw.copy(colors = sampled)
                            }
                        }
                    },
                    onError = {
                        if (index.intValue == attempt) index.intValue += 1
                    },
                    contentScale = if (backdrop) ContentScale.Crop else ContentScale.Fit,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = if (backdrop) 0.dp else 36.dp)
                        .then(artModifier)
                        .alpha(if (placement != null && placement != ForgeArtPlacement.Hidden) 1f else 0f)
                        .clip(
                            RoundedCornerShape(if (backdrop) 0.dp else ForgeCinematicShapes.card),
                        ),
                )
            }
        }
        // This scrim is drawn over the artwork. Horizontally it is opaque to 30%, 76% opaque at
        // 61%, and clear at the right edge. Vertically it lightly tints the top, is clear at 62%,
        // and solid at the bottom.
        Box(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to palette.bg,
                    0.30f to palette.bg,
                    0.61f to palette.bg.copy(alpha = 0.76f),
                    1f to Color.Transparent,
                ),
            ).background(
                Brush.verticalGradient(
                    0f to palette.bg.copy(alpha = 0.18f),
                    0.62f to Color.Transparent,
                    1f to palette.bg,
                ),
            ),
        )
        // The content is drawn last, so it sits above every backdrop layer.
        content()
    }
}

/**
 * A Backdrop must measure Panoramic or it is Hidden. A Poster is always treated as Poster shape
 * whatever its measured size. Other kinds keep their measured shape. The result comes from
 * forgeArtPlacement, given the image's pixel size and the target box.
 */
internal fun detailsArtPlacement(
    kind: ForgeArtworkKind,
    info: ForgeImageInfo,
    width: Int,
    height: Int,
): ForgeArtPlacement = if (
    kind == ForgeArtworkKind.Backdrop && info.shape != ForgeImageShape.Panoramic
) ForgeArtPlacement.Hidden else forgeArtPlacement(
    if (kind == ForgeArtworkKind.Poster) ForgeImageShape.Poster else info.shape,
    info.widthPx,
    info.heightPx,
    width,
    height,
)

@Composable
internal fun CinematicDetailsImage(
    url: String?,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val motion = forgeMotionMs(260)
    // The request is null when detailsText rejects the url, and AsyncImage then shows the fallback
    // painter. The key includes motion, so a change in crossfade length rebuilds the request.
    val request = remember(context, url, motion) {
        detailsText(url)?.let {
            ImageRequest.Builder(context).data(it).crossfade(motion).build()
        }
    }
    // The error image, the fallback, and the background all use surface2, so a missing image shows
    // as a plain tile.
    val placeholder = ColorPainter(ForgeCinematicColors.surface2)
    AsyncImage(
        model = request,
        contentDescription = null,
        error = placeholder,
        fallback = placeholder,
        contentScale = ContentScale.Crop,
        modifier = modifier.background(ForgeCinematicColors.surface2),
    )
}

@Composable
internal fun CinematicDetailsText(
    text: String,
    style: TextStyle,
    maxLines: Int,
    modifier: Modifier = Modifier,
) = Text(
    text = text,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
    style = style,
    modifier = modifier,
)

@Composable
internal fun CinematicDetailsMetadataLine(metadata: CinematicDetailsMetadata) {
    // Uses the default locale and keeps at most one decimal, so a rating of 8.46 reads "8.5".
    val formatter = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }
    // Missing fields are dropped. The rest keep the order year, genre, duration, rating and are
    // joined with " · ".
    val parts = listOfNotNull(
        metadata.visibleYear?.toString(),
        metadata.visibleGenre,
        metadata.visibleDuration?.let { cinematicDetailsDuration(it) },
        metadata.visibleRating?.let {
            stringResource(R.string.cin_details_rating, formatter.format(it))
        },
    )
    // With every field missing, nothing is drawn at all, not even an empty line.
    if (parts.isNotEmpty()) {
        CinematicDetailsText(
            parts.joinToString(" · "),
            ForgeCinematicType.label,
            1,
        )
    }
}

@Composable
internal fun cinematicDetailsDuration(seconds: Long): String {
    // Division truncates, and the result never drops below one minute: 59 s gives 0, raised to 1,
    // and 150 s gives 2.
    val minutes = (seconds / 60L).coerceAtLeast(1L)
    return ForgeFormats.durationText(LocalContext.current.resources, minutes)
}

@Composable
internal fun CinematicDetailsBack(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) = ForgeCinematicIconButton(
    onClick = onBack,
    contentDescription = stringResource(R.string.cin_details_back),
    modifier = modifier,
) { ForgeTvChevronIcon(false, LocalContentColor.current) }

@Composable
internal fun CinematicDetailsFavorite(
    favorite: Boolean,
    onToggle: () -> Unit,
) = ForgeCinematicIconButton(
    onClick = onToggle,
    selected = favorite,
    contentDescription = stringResource(
        if (favorite) R.string.cin_details_remove_favorite
        else R.string.cin_details_add_favorite,
    ),
) { ForgeTvHeartIcon(favorite, LocalContentColor.current) }

/**
 * The eye icon gets the negated flag, so its state is the opposite of watched.
 */
@Composable
internal fun CinematicDetailsWatched(
    watched: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) = ForgeCinematicIconButton(
    onClick = onToggle,
    modifier = modifier,
    selected = watched,
    contentDescription = stringResource(cinematicWatchedLabel(watched)),
) { ForgeTvEyeIcon(!watched, LocalContentColor.current) }

/**
 * The label names the action a tap performs: watched content offers "mark unwatched".
 */
internal fun cinematicWatchedLabel(watched: Boolean): Int =
    if (watched) R.string.cin_details_mark_unwatched
    else R.string.cin_details_mark_watched

@Composable
internal fun CinematicDetailsStatus(
    title: String,
    poster: String?,
    @StringRes message: Int,
    back: () -> Unit,
    retry: (() -> Unit)?,
    dynamicBackground: Boolean,
    modifier: Modifier = Modifier,
    episodeLabel: String? = null,
) {
    val focus = remember { FocusRequester() }
    // Focus is asked for again each time the title or message changes.
    LaunchedEffect(title, message) {
        focus.requestDetailsFocus()
    }
    // Only the poster is passed, so the frame can try at most that one artwork.
    val artwork = cinematicDetailsArtwork(null, emptyList(), poster, null)
    CinematicDetailsFrame(artwork, dynamicBackground, modifier) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 48.dp)
                .fillMaxWidth(0.62f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CinematicDetailsText(
                forgeVodDisplayTitle(title),
                ForgeCinematicType.display,
                2,
            )
            detailsText(episodeLabel)?.let {
                CinematicDetailsText(it, ForgeCinematicType.label, 1)
            }
            Text(
                text = stringResource(message),
                style = ForgeCinematicType.body,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CinematicDetailsBack(
                    back,
                    if (retry == null) Modifier.focusRequester(focus) else Modifier,
                )
                retry?.let {
                    ForgeCinematicPrimaryButton(
                        stringResource(R.string.cin_details_retry),
                        it,
                        Modifier.focusRequester(focus),
                    )
                }
            }
        }
    }
}

/**
 * Focus is requested only after a frame has passed, so the focusRequester modifier is attached
 * first. Requesting focus on an unattached requester can throw.
 */
internal suspend fun FocusRequester.requestDetailsFocus() {
    // Wait for the next frame before requesting focus.
    withFrameNanos { }
    requestFocus()
}

/**
 * Inset for placing the back button 48dp from the start and 28dp from the top.
 */
internal val CinematicDetailsBackInsets = PaddingValues(start = 48.dp, top = 28.dp)
