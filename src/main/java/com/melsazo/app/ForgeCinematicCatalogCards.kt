/*
 * Draws the catalog's TV poster cards in Compose: a 2:3 artwork box holding either a downloaded
 * image or a generated placeholder, small indicator chips on top of it, and a fixed-height title
 * area below. The card owns the image phase state. Coil callbacks in CatalogPosterArt update it,
 * and the placement helper turns it into a choice between a caption below the art and a title
 * drawn inside the placeholder. When a long-click handler is given, catalogPressable replaces
 * plain clicking. It feeds select-key events through reduceTvCenterPress and calls the newest
 * click callbacks with the action that comes back.
 */
package com.melsazo.app

import android.view.ViewConfiguration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Size
import com.melsazo.app.shared.preferences.vod.WatchedState

/**
 * Decode size in dp, which keeps the 2:3 poster ratio. At density 2.0 it becomes a 240×360 px
 * request.
 */
private const val CatalogPosterDecodeH = 180
private const val CatalogPosterDecodeW = 120
/**
 * Sets both the caption's maxLines and the reserved title height: 2 lines × 16.sp gives 32.sp,
 * which is converted to dp below.
 */
private const val CatalogTitleLines = 2
private val PosterCorner = 8.dp
private val CatalogTitleLineHeight = 16.sp
/**
 * Translucent dark backing, so the label and state chips stay readable over any artwork.
 */
private val PosterGlass = Color(0xFF04070C).copy(alpha = 0.66f)
private val PosterChipRadius = 6.dp

@Composable
fun ForgeCinematicPosterCard(
    item: ForgeCatalogItem,
    onClick: () -> Unit,
    onLongClick: ((TvContextMenuInputState) -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Focus drives the scale, the z-order, the focus ring and the caption's colour and weight.
    var focused by remember { mutableStateOf(false) }
    // Keyed on imageUrl, so a new URL restarts from the initial phase instead of keeping the
    // previous image's outcome.
    var imagePhase by remember(item.imageUrl) { mutableStateOf(forgeCatalogInitialImagePhase(item.imageUrl)) }
    val placement = forgeCatalogTitlePlacement(imagePhase)
    val scale by animateFloatAsState(if (focused) 1.08f else 1f, tween(forgeMotionMs(150)), label = "catalog-poster-scale")
    val shape = RoundedCornerShape(PosterCorner)
    val longPressDescription = stringResource(R.string.catalog_long_click_label)
    // Favorite comes first, then the watched state, and Unwatched adds nothing. Favorite plus
    // InProgress joins with the default ", " separator into one string; with no badges the string
    // is empty and no stateDescription is set.
    val badges = buildList {
        if (item.favorite) add(stringResource(R.string.catalog_badge_favorite))
        when (item.watched) {
            WatchedState.Watched -> add(stringResource(R.string.catalog_badge_watched))
            WatchedState.InProgress -> add(stringResource(R.string.catalog_badge_in_progress))
            WatchedState.Unwatched -> Unit
        }
    }
    val badgeText = badges.joinToString()

    // zIndex lifts the focused card so its 1.08 scale draws over its neighbours. graphicsLayer
    // scaling leaves layout size unchanged, so the row does not reflow.
    Column(
        modifier = modifier
            .semantics { if (badgeText.isNotEmpty()) stateDescription = badgeText }
            .zIndex(if (focused) 1f else 0f)
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(if (onLongClick != null) Modifier.catalogPressable(onClick, onLongClick, longPressDescription) else Modifier.clickable(role = Role.Button, onClick = onClick))
    ) {
        // Clipping before the border keeps the focus ring on the rounded corners.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(shape)
                .then(if (focused) Modifier.border(ForgeCinematicFocus.ringWidth, ForgeCinematicColors.focus, shape) else Modifier)
        ) {
            // The art reports Coil's loading, success and error back through this lambda, and that
            // changes the caption placement.
            CatalogPosterArt(item.imageUrl, item.title, imagePhase) { imagePhase = it }
            // Composed after the art, so the chips sit on top of the image or placeholder.
            CatalogPosterIndicators(
                indicators = forgeCatalogPosterIndicators(item),
                modifier = Modifier.fillMaxSize()
            )
        }
        Spacer(Modifier.height(5.dp))
        val density = LocalDensity.current
        val titleReserve = with(density) { (CatalogTitleLineHeight * CatalogTitleLines).toDp() }
        // Reserve two title lines so the card height stays the same whether
        // the title wraps or the caption is hidden.
        Box(Modifier.fillMaxWidth().height(titleReserve)) {
            // When the title is not placed below, the box stays empty but keeps its reserved
            // height.
            if (placement == ForgeCatalogTitlePlacement.Below) {
                Text(
                    item.title, Modifier.padding(horizontal = 1.dp),
                    style = ForgeCinematicType.label.copy(
                        color = if (focused) ForgeCinematicColors.text1 else ForgeCinematicColors.text2,
                        fontSize = 13.sp,
                        fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Medium,
                        lineHeight = CatalogTitleLineHeight
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = CatalogTitleLines
                )
            }
        }
    }
}

/**
 * The placeholder is composed for every phase except Ready and sits under the image. A null or
 * blank URL returns early, so no request is made and the phase keeps its initial value.
 */
@Composable
private fun CatalogPosterArt(
    imageUrl: String?,
    title: String,
    imagePhase: ForgeCatalogImagePhase,
    onImagePhaseChange: (ForgeCatalogImagePhase) -> Unit
) {
    val showsFallbackArt = imagePhase != ForgeCatalogImagePhase.Ready
    if (showsFallbackArt) CatalogPosterPlaceholder(title, imagePhase)
    if (imageUrl.isNullOrBlank()) return

    val context = LocalContext.current
    val density = LocalDensity.current
    val crossfadeMs = forgeMotionMs(260)
    // Only the URL and the crossfade duration are remember keys, so a change in density alone does
    // not rebuild the request.
    val request = remember(imageUrl, crossfadeMs) {
        ImageRequest.Builder(context)
            .data(imageUrl)
            // Decode at the poster's display size rather than the source size.
            .size(
                Size(
                    width = with(density) { CatalogPosterDecodeW.dp.roundToPx() },
                    height = with(density) { CatalogPosterDecodeH.dp.roundToPx() }
                )
            )
            .crossfade(crossfadeMs)
            .build()
    }
    // Coil's states map one-to-one onto image phases, and those phases feed back into the card's
    // state.
    AsyncImage(
        model = request,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        onLoading = { onImagePhaseChange(ForgeCatalogImagePhase.Loading) },
        onSuccess = { onImagePhaseChange(ForgeCatalogImagePhase.Ready) },
        onError = { onImagePhaseChange(ForgeCatalogImagePhase.Failed) },
        contentScale = ContentScale.Crop
    )
}

@Composable
private fun CatalogPosterPlaceholder(
    title: String,
    imagePhase: ForgeCatalogImagePhase
) {
    val c = ForgeCinematicColors
    // When the caption is shown below, the placeholder is a plain neutral gradient, so the title
    // is not drawn twice.
    if (forgeCatalogTitlePlacement(imagePhase) == ForgeCatalogTitlePlacement.Below) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(c.surface2, c.surface1)))
        )
        return
    }
    // The gradient hue is derived from the title.
    val hue = remember(title) { forgeCatalogPlaceholderHue(title) }
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.hsv(hue, 0.34f, 0.26f),
                        Color.hsv(hue, 0.30f, 0.12f)
                    )
                )
            )
    ) {
        Column(
            Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier
                        .width(16.dp)
                        .height(2.dp)
                        .background(c.accent.copy(alpha = 0.8f))
                )
                Spacer(Modifier.weight(1f))
                // The image-off glyph appears only for the phases the helper selects.
                if (forgeCatalogShowsImageUnavailable(imagePhase)) {
                    ForgeGlyphImageOff(c.text3.copy(alpha = 0.75f), size = 12.dp)
                }
            }
            Text(
                text = title,
                style = ForgeCinematicType.headline.copy(
                    color = c.text1.copy(alpha = 0.9f),
                    fontSize = 15.sp,
                    lineHeight = 17.sp
                ),
                maxLines = 5,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun CatalogPosterIndicators(indicators: ForgeCatalogPosterIndicators, modifier: Modifier) {
    // Nothing is composed when there is no label, favorite or watched state to show.
    if (indicators.isEmpty) return

    Box(modifier.padding(5.dp)) {
        // The label is capped at 52 dp and one line, so long text is cut with an ellipsis instead
        // of running into the state chip at the top-right.
        indicators.label?.let { label ->
            Text(
                label,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .widthIn(max = 52.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(PosterGlass)
                    .padding(horizontal = 4.dp, vertical = 1.dp),
                style = ForgeCinematicType.tag.copy(
                    color = ForgeCinematicColors.text1,
                    fontSize = 10.sp,
                    letterSpacing = 0.04.em
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The heart comes before the watched glyph, matching the order of the spoken badges on the
        // card.
        if (indicators.hasState) {
            Row(
                Modifier
                    .align(Alignment.TopEnd)
                    .clip(RoundedCornerShape(PosterChipRadius))
                    .background(PosterGlass)
                    .padding(horizontal = 4.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (indicators.favorite) {
                    ForgeTvHeartIcon(filled = true, tint = ForgeCinematicColors.gold, iconSize = 11.dp)
                }
                when (indicators.watched) {
                    WatchedState.Watched -> ForgeGlyphCheck(ForgeCinematicColors.success, Modifier, 11.dp, 2.dp)
                    WatchedState.InProgress -> ForgeGlyphInProgress(ForgeCinematicColors.accent, size = 10.dp)
                    WatchedState.Unwatched -> Unit
                }
            }
        }
    }
}

/**
 * Placeholder card shown while catalog content is not yet available.
 * Uses the same 2:3 artwork shape as ForgeCinematicPosterCard.
 */
@Composable
fun CatalogSkeletonCard(modifier: Modifier = Modifier) {
    // Uses the same corner radius and neutral gradient as the artwork box, and a 70%-width bar
    // stands in for the title.
    val c = ForgeCinematicColors
    Column(modifier) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(PosterCorner))
                .background(Brush.verticalGradient(listOf(c.surface2, c.surface1)))
        )
        Spacer(Modifier.height(10.dp))
        Box(
            Modifier
                .fillMaxWidth(0.7f)
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(c.surface2)
        )
    }
}

/**
 * Needs to be composable because it remembers the press state and the latest callbacks across
 * recompositions.
 */
@Composable
private fun Modifier.catalogPressable(
    onShortClick: () -> Unit,
    onLongClick: (TvContextMenuInputState) -> Unit,
    longPressDescription: String
): Modifier {
    // Reset whenever focus leaves, so a press that started on this card cannot finish as a click
    // after focus has moved.
    var press by remember { mutableStateOf(TvCenterPressState()) }
    // Read through updated state, so dispatch always calls the most recent lambdas rather than
    // ones captured earlier.
    val latestClick by rememberUpdatedState(onShortClick)
    val latestLongClick by rememberUpdatedState(onLongClick)

    // Runs a center-key event through the press reducer and performs the resulting action.
    fun dispatch(event: TvCenterPressEvent) {
        // The new state is stored before the action runs, so a callback that triggers
        // recomposition already sees the updated press state.
        val result = reduceTvCenterPress(press, event)
        press = result.state
        when (result.action) {
            TvCenterPressAction.Click -> latestClick()
            // A long click from the key reports AwaitingOriginRelease, while an accessibility long
            // click reports Armed, so the receiver can tell whether the select key is still held.
            TvCenterPressAction.LongClick -> latestLongClick(TvContextMenuInputState.AwaitingOriginRelease)
            TvCenterPressAction.LongClickReleased, TvCenterPressAction.None -> Unit
        }
    }

    return onFocusChanged {
        if (!it.hasFocus) press = TvCenterPressState()
    }.semantics {
        // Returning true tells the accessibility service that the long click was handled.
        onLongClick(label = longPressDescription) {
            latestLongClick(TvContextMenuInputState.Armed)
            true
        }
    }.onPreviewKeyEvent { keyEvent ->
        val event = keyEvent.nativeKeyEvent
        val isSelectKey = event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
            event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
        // Non-select keys are not consumed, so D-pad navigation still reaches the focus system.
        if (!isSelectKey) return@onPreviewKeyEvent false

        when (event.action) {
            // The first down (repeatCount 0) starts a press, and auto-repeat downs while the key
            // is held count as long-press events.
            android.view.KeyEvent.ACTION_DOWN -> dispatch(
                if (event.repeatCount == 0) TvCenterPressEvent.Down else TvCenterPressEvent.LongDown
            )
            android.view.KeyEvent.ACTION_UP -> {
                // Covers holds that produced no repeat event. For example, with a 500 ms timeout,
                // a key held for 620 ms sends LongDown and then Up.
                if (event.eventTime - event.downTime >= ViewConfiguration.getLongPressTimeout()) {
                    dispatch(TvCenterPressEvent.LongDown)
                }
                dispatch(TvCenterPressEvent.Up)
            }
            else -> dispatch(TvCenterPressEvent.Cancel)
        }
        // Every select-key event is consumed here, so the clickable below never gets key clicks.
        // That clickable only serves touch and accessibility activation.
        true
    }.clickable(role = Role.Button, onClick = onShortClick)
}
