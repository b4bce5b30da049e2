/*
 * Compose UI for TV loading states: a branded backdrop and splash, an animated progress line,
 * skeleton placeholders for each screen, status pills, and a panel for empty, error and cancelled
 * states. ForgeLoadSurface is the entry point. It maps the load state and whether content exists
 * to a mode, then crossfades between a delayed skeleton, the state panel, and the real content
 * with an optional overlay. ForgeSkeleton picks a placeholder layout for the surface and lays
 * ForgeLoadingSignature over it. Every placeholder shape comes from Block or FillBlock, which draw
 * rounded rectangles through forgeSkeletonBlock. The composition local LocalForgeReduceMotion
 * feeds ForgeLoadingMotion, which sets the sweep animation, the reveal delay and the fade
 * durations.
 */
package com.melsazo.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.res.colorResource
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.tv.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.offset
import kotlin.ranges.coerceAtLeast
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.sp
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import kotlin.math.ceil

/**
 * Brand accent. It colours the glowing head and leading edge of the signal line, the bottom-right
 * wash of the brand stage, the right glow of the loading signature and the broken segments of the
 * signal-lost glyph.
 */
val ForgeBrandOrange = Color(0xFFFF6C00)

/**
 * Default fill for skeleton blocks, exposed publicly so other screens can match the placeholder
 * tone.
 */
val ForgeSkeletonBaseColor = Color(0xFF16273B)

/**
 * Softer placeholder fill used for text lines, captions and secondary pills, so they read as
 * lighter than the main blocks.
 */
val ForgeSkeletonSoftColor = Color(0xFF111D2B)

/**
 * Private alias used as the default colour parameter of Block, FillBlock and forgeSkeletonBlock.
 */
private val SkeletonBase = ForgeSkeletonBaseColor

/**
 * Private alias passed explicitly wherever a placeholder should use the softer tone.
 */
private val SkeletonSoft = ForgeSkeletonSoftColor

/**
 * The pulse state used by skeleton blocks. It is held at a constant full value.
 */
@Composable
fun rememberForgeSkeletonPulse(): State<Float> = remember { mutableStateOf(1f) }

/** A rounded rectangle placeholder block. */
fun Modifier.forgeSkeletonBlock(
    pulse: State<Float>,
    radius: Dp = 6.dp,
    color: Color = SkeletonBase,
): Modifier = drawBehind {
    // Fills the whole node size with one rounded rectangle behind any content, so the block's size
    // comes entirely from the modifiers before it in the chain. The corner radius is converted
    // from Dp to pixels at draw time, so it follows the current density.
    drawRoundRect(
        color = color,
        cornerRadius = CornerRadius(radius.toPx()),
    )
}

/**
 * Fixed-size placeholder: an empty Spacer given an exact width and height, then painted by
 * forgeSkeletonBlock. Every sized placeholder in the skeleton layouts goes through here.
 */
@Composable
private fun Block(
    pulse: State<Float>,
    width: Dp,
    height: Dp,
    radius: Dp = 6.dp,
    color: Color = SkeletonBase,
) {
    Spacer(
        Modifier
            .size(width = width, height = height)
            .forgeSkeletonBlock(pulse, radius, color),
    )
}

/**
 * Placeholder whose size comes from the caller's modifier, such as a weight, fillMaxWidth or
 * aspectRatio. It is used where a block must stretch with its parent rather than take fixed
 * dimensions.
 */
@Composable
private fun FillBlock(
    pulse: State<Float>,
    modifier: Modifier,
    radius: Dp = 6.dp,
    color: Color = SkeletonBase,
) {
    Spacer(modifier.forgeSkeletonBlock(pulse, radius, color))
}

/**
 * The cinematic loading "signal" line. A thin track with a glowing accent that either fills
 * determinately or sweeps indeterminately. Honors reduced motion by rendering a static band.
 */
@Composable
fun ForgeSignalLine(
    progress: ForgeLoadProgress,
    modifier: Modifier = Modifier,
    thickness: Dp = 2.dp,
) {
    // Read once per composition and passed to ForgeLoadingMotion.sweepEnabled, which decides
    // whether an indeterminate line may animate.
    val reduceMotion = LocalForgeReduceMotion.current
    // A null fraction selects the indeterminate band. Any other value is multiplied by the track
    // width to get the filled length.
    val fraction = progress.fraction()
    // When animating, sweep runs from 0 to 1 every 1600 ms. Otherwise it is a fixed state, used
    // both for the static band under reduced motion and for determinate progress, which never
    // reads it.
    val sweep =
        if (fraction == null && ForgeLoadingMotion.sweepEnabled(reduceMotion)) {
            // RepeatMode.Restart jumps back to 0 after each cycle, so the band always travels left
            // to right rather than bouncing back.
            rememberInfiniteTransition(label = "signal")
                .animateFloat(
                    initialValue = 0f,
                    targetValue = 1f,
                    animationSpec =
                        infiniteRepeatable(
                            animation = tween(durationMillis = 1600, easing = LinearEasing),
                            repeatMode = RepeatMode.Restart,
                        ),
                    label = "sweep",
                )
        } else {
            // Static band position. With the start formula below and a width of 100 px, the band
            // spans from (128 × 0.36) − 28 = 18.08 px to 46.08 px.
            remember { mutableStateOf(0.36f) }
        }

    // Keyed on fraction and sweep so the draw lambda is reused across recompositions.
    val draw: DrawScope.() -> Unit = remember(fraction, sweep) {
        {
            // All geometry is derived from the size the Spacer below receives, so the same lambda
            // works for any width or thickness.
            val width = size.width
            val height = size.height
            // Half the height gives pill-shaped ends. For example, a 2 dp line gets a 1 dp corner
            // radius.
            val radius = CornerRadius(height / 2)
            // The full-width track is painted first so that the fill, glow and band are layered on
            // top of it.
            drawRoundRect(color = ForgeCinematicColors.line, cornerRadius = radius)
            // Determinate branch: a solid fill from the left edge plus a glowing dot at its tip.
            if (fraction != null) {
                // For example, a 200 px track at fraction 0.25 gives a 50 px fill.
                val filled = width * fraction
                // A zero or negative fill draws nothing beyond the track, so no dot appears stuck
                // at the left edge.
                if (filled > 0f) {
                    drawRoundRect(
                        color = ForgeCinematicColors.accent,
                        size = Size(filled, height),
                        cornerRadius = radius,
                    )
                    // The dot's radius is 1.5 times the line height, so on a 2 dp line it is 3 dp
                    // and extends above and below the track. Its centre sits exactly on the end of
                    // the fill.
                    drawCircle(
                        color = ForgeBrandOrange,
                        radius = height * 1.5f,
                        center = Offset(filled, height / 2),
                    )
                }
            } else {
                // The indeterminate band is 28 % of the track width.
                val bandWidth = width * 0.28f
                // sweep.value is read inside the draw lambda, so each animation frame only redraws
                // and does not recompose. Sweep 0 places the band at −bandWidth, fully off the
                // left edge, and sweep 1 places it at width, fully off the right. For a 100 px
                // track that is −28 px to 100 px.
                val start = (width + bandWidth) * sweep.value - bandWidth
                // The gradient's startX and endX match the rectangle, so the transparent tail
                // always trails on the left and the orange leading edge moves with the band.
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            ForgeCinematicColors.accent,
                            ForgeBrandOrange,
                        ),
                        startX = start,
                        endX = start + bandWidth,
                    ),
                    topLeft = Offset(start, 0f),
                    size = Size(bandWidth, height),
                    cornerRadius = radius,
                )
            }
        }
    }

    // The height comes from thickness and the width fills the incoming constraints. A
    // caller-supplied width, as in Modifier.width(64.dp), comes earlier in the chain, so
    // fillMaxWidth then fills only that width.
    Spacer(modifier = modifier.height(thickness).fillMaxWidth().drawBehind(draw))
}

/**
 * Hides its content until ForgeLoadingMotion.revealDelayMs has elapsed, then fades it in. If the
 * caller removes this composable before the delay ends, the content never appears at all.
 */
@Composable
fun ForgeDelayedReveal(
    content: @Composable () -> Unit
) {
    val reduceMotion = LocalForgeReduceMotion.current
    val delayMs = ForgeLoadingMotion.revealDelayMs(reduceMotion)
    // With a zero delay the content starts visible and shows on the first frame.
    // AnimatedVisibility does not play the enter fade for content that is visible from the start.
    var visible by remember { mutableStateOf(delayMs == 0L) }
    // Keyed on the delay, so a change in the reduce-motion setting restarts the wait. Leaving
    // composition cancels the pending delay.
    LaunchedEffect(delayMs) {
        if (delayMs > 0L) {
            delay(delayMs)
            visible = true
        }
    }
    // The enter fade takes the crossfade duration from the motion policy. The exit is instant,
    // with a duration of 0.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = tween(durationMillis = ForgeLoadingMotion.crossfadeMs(reduceMotion))),
        exit = fadeOut(animationSpec = tween(durationMillis = 0))
    ) {
        content()
    }
}

/**
 * Full-size box that paints the branded backdrop and places content from the top-start corner.
 * drawWithCache builds the three gradient brushes once per size, and onDrawBehind only replays
 * them.
 */
@Composable
fun ForgeCinematicBrandStage(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit = {}
) {
    // Resolved during composition, outside the cache block, because colorResource is a composable
    // call.
    val backdropColor = colorResource(R.color.forge_background)
    Box(
        modifier = modifier
            .fillMaxSize()
            .drawWithCache {
                // Base backdrop plus an accent wash from the top-left and an orange wash from the bottom-right.
                val base = Brush.radialGradient(
                    colors = listOf(backdropColor, ForgeCinematicColors.bg0),
                    center = Offset(size.width / 2f, size.height / 2f),
                    radius = size.maxDimension * 0.62f
                )
                // Faint accent glow near the top-left corner. On a 1920×1080 px stage its centre
                // is at (230.4, 86.4) and its radius is 1056 px.
                val accentWash = Brush.radialGradient(
                    colors = listOf(ForgeCinematicColors.accent.copy(alpha = 0.10f), Color.Transparent),
                    center = Offset(size.width * 0.12f, size.height * 0.08f),
                    radius = size.maxDimension * 0.55f
                )
                // Its centre sits at 102 % of the height, just below the bottom edge, so only the
                // upper part of the orange glow is visible.
                val orangeWash = Brush.radialGradient(
                    colors = listOf(ForgeBrandOrange.copy(alpha = 0.07f), Color.Transparent),
                    center = Offset(size.width * 0.92f, size.height * 1.02f),
                    radius = size.maxDimension * 0.45f
                )
                // Painted in order: base, then the accent wash, then the orange wash. Each later
                // translucent layer tints the ones beneath it.
                onDrawBehind {
                    drawRect(brush = base)
                    drawRect(brush = accentWash)
                    drawRect(brush = orangeWash)
                }
            },
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
        content = content
    )
}

/** Intrinsic logo box of the splash screen. */
val ForgeSplashLogoWidth: Dp = 210.dp
/**
 * The splash and brand-loading layouts push their content below the logo by this height plus 44
 * dp.
 */
val ForgeSplashLogoHeight: Dp = 61.dp

// Splash screen: the brand logo centered on the stage, with the progress line revealed
// below it after a delay. The whole screen is announced as a single description.
@Composable
fun ForgeCinematicSplash(
    modifier: Modifier = Modifier,
    progress: ForgeLoadProgress = ForgeLoadProgress.Indeterminate
) {
    // clearAndSetSemantics on the stage replaces the logo's and line's semantics with this single
    // string.
    val announce = stringResource(R.string.loading_splash_announce)
    ForgeCinematicBrandStage(
        modifier.clearAndSetSemantics { contentDescription = announce }
    ) {
        ForgeBrandLogo(
            null,
            Modifier
                .align(Alignment.Center)
                .size(ForgeSplashLogoWidth, ForgeSplashLogoHeight)
        )
        // Centred like the logo, but with 105 dp of top padding (61 + 44). With a 2 dp line, the
        // centred box is 107 dp tall, so the line sits 51.5 dp below centre, about 21 dp under the
        // logo's bottom edge at +30.5 dp.
        Box(
            Modifier
                .align(Alignment.Center)
                .padding(top = ForgeSplashLogoHeight + 44.dp)
                .width(132.dp)
        ) {
            // The line appears only after the reveal delay, so a splash that ends quickly shows
            // just the logo.
            ForgeDelayedReveal {
                ForgeSignalLine(progress = progress)
            }
        }
    }
}

/**
 * Brand-stage loading screen with a caption: the logo, an always-indeterminate signal line, a
 * title of up to two lines and an optional message.
 */
@Composable
fun ForgeCinematicBrandLoading(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
) {
    // A null message is dropped, so the title alone is announced. For example, title "A" with
    // message "B" becomes "A. B".
    val announcement = listOfNotNull(title, message).joinToString(". ")
    ForgeCinematicBrandStage(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = announcement
            // A polite live region lets screen readers announce a changed title or message without
            // interrupting current speech.
            liveRegion = LiveRegionMode.Polite
        },
    ) {
        ForgeBrandLogo(null, Modifier
            .align(Alignment.Center)
            .size(width = ForgeSplashLogoWidth, height = ForgeSplashLogoHeight))
        // widthIn(max = 520.dp) comes before the horizontal padding, so the safe-area padding is
        // taken from inside the 520 dp cap.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(top = ForgeSplashLogoHeight + 44.dp)
                .widthIn(max = 520.dp)
                .padding(horizontal = ForgeCinematicSpacing.safeHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier.width(132.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Unlike the splash, this line is always indeterminate and shown at once, without
                // a delayed reveal.
                ForgeSignalLine(progress = ForgeLoadProgress.Indeterminate)
            }
            Spacer(Modifier.height(18.dp))
            Text(
                text = title,
                style = ForgeCinematicType.titleM.copy(color = ForgeCinematicColors.text2),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The 4 dp spacer is added only with the message, so a title-only layout has no
            // trailing gap.
            message?.let {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = it,
                    style = ForgeCinematicType.caption,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

/**
 * Loading message sized to its parent region rather than the whole screen: a title, an optional
 * message and a 160 dp indeterminate line, all revealed after the motion delay.
 */
@Composable
fun ForgeSignalRegionLoading(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
) {
    // Title and message are announced together as one polite live region.
    val semanticDescription = listOfNotNull(title, message).joinToString(". ")
    // Semantics sit on the outer box, outside the delayed reveal, so the announcement exists even
    // while the text is still hidden.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clearAndSetSemantics {
                contentDescription = semanticDescription
                liveRegion = LiveRegionMode.Polite
            },
        contentAlignment = Alignment.Center,
    ) {
        // The whole column, text included, waits for the reveal delay, so brief loads show nothing
        // inside the region.
        ForgeDelayedReveal {
            Column(
                modifier = Modifier.widthIn(max = 480.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    title,
                    style = ForgeCinematicType.titleL,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The 6 dp spacer and message are added only when a message is given.
                if (message != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        message,
                        style = ForgeCinematicType.body,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // 16 dp gap before the line, in both the title-only and the title-plus-message
                // layouts.
                Spacer(Modifier.height(16.dp))
                Box(Modifier.width(160.dp)) {
                    ForgeSignalLine(ForgeLoadProgress.Indeterminate)
                }
            }
        }
    }
}

// Status pill shown while content refreshes: a label over an indeterminate progress line,
// announced politely to accessibility services.
@Composable
fun ForgeRefreshPill(modifier: Modifier = Modifier) {
    val description = stringResource(R.string.loading_refreshing)
    // clip comes before background so the fill is rounded. The padding after background adds space
    // inside the pill.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.surface1.copy(alpha = 0.92f))
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .clearAndSetSemantics {
                // The visible label and the announcement come from the same string, and the line
                // is hidden from accessibility.
                contentDescription = description
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = description,
            style = ForgeCinematicType.label,
            maxLines = 1,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // A fixed 64 dp width wins over ForgeSignalLine's own fillMaxWidth, because it comes
        // earlier in the chain.
        ForgeSignalLine(
            progress = ForgeLoadProgress.Indeterminate,
            modifier = Modifier.width(64.dp),
        )
    }
}

// Status pill telling that only part of the content loaded, marked with a gold dot.
@Composable
fun ForgePartialNotice(modifier: Modifier = Modifier) {
    // Same pill styling as the refresh pill, but with a static gold dot instead of a moving line.
    val description = stringResource(R.string.loading_partial)
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.surface1.copy(alpha = 0.92f))
            .padding(horizontal = 14.dp, vertical = 7.dp)
            .clearAndSetSemantics {
                // Only a description is set here, with no live region, unlike the refresh pill.
                contentDescription = description
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 6 dp dot painted with drawCircle, which by default centres in the node and uses half its
        // smaller side as the radius.
        Spacer(
            modifier = Modifier
                .size(6.dp)
                .drawBehind { drawCircle(ForgeCinematicColors.gold) },
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = description,
            style = ForgeCinematicType.label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Non-blocking error strip drawn over loaded content: a signal-lost glyph, an error label and an
 * optional retry button. Plain semantics are used instead of clearAndSetSemantics, so the label
 * and button stay individually reachable inside a polite live region.
 */
@Composable
fun ForgeInlineErrorBanner(
    onRetry: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.card))
            .background(ForgeCinematicColors.surface1.copy(alpha = 0.95f))
            .padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically
    ) {
        SignalLostGlyph(Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f, fill = false) lets the label shrink and ellipsize to leave room for the
        // button, without stretching when it is short.
        Text(
            text = stringResource(R.string.loading_inline_error),
            style = ForgeCinematicType.label,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false)
        )
        // A null onRetry removes both the spacer and the button, leaving only the glyph and the
        // label.
        if (onRetry != null) {
            Spacer(Modifier.width(12.dp))
            ForgeCinematicSecondaryButton(
                text = stringResource(R.string.action_retry),
                onClick = onRetry
            )
        }
    }
}

/**
 * Draws a flat line broken by an orange jag. The line runs level to 36 % of the width and rises to
 * (50 %, 20 %). A second stroke starts lower at (50 %, 80 %) and returns to the centre line at 64
 * %, leaving a vertical gap between them at the midpoint.
 */
@Composable
private fun SignalLostGlyph(modifier: Modifier) {
    Spacer(
        modifier = modifier.drawBehind {
            // The stroke stays 2 dp whatever the glyph size, so the 18 dp banner glyph and the
            // 64×28 dp panel glyph have equally thin lines.
            val stroke = 2.dp.toPx()
            val cy = size.height / 2f
            drawLine(
                ForgeCinematicColors.text2,
                Offset(0f, cy),
                Offset(size.width * 0.36f, cy),
                strokeWidth = stroke
            )
            drawLine(
                ForgeBrandOrange,
                Offset(size.width * 0.36f, cy),
                Offset(size.width * 0.5f, size.height * 0.2f),
                strokeWidth = stroke
            )
            drawLine(
                ForgeBrandOrange,
                Offset(size.width * 0.5f, size.height * 0.8f),
                Offset(size.width * 0.64f, cy),
                strokeWidth = stroke
            )
            drawLine(
                ForgeCinematicColors.text2,
                Offset(size.width * 0.64f, cy),
                Offset(size.width, cy),
                strokeWidth = stroke
            )
        }
    )
}

/**
 * Draws a horizontal line with a hollow ring on its midpoint, used by the panel for every state
 * that is not an error.
 */
@Composable
private fun EmptyGlyph(modifier: Modifier) {
    Spacer(
        modifier = modifier.drawBehind {
            val cy = size.height / 2f
            drawLine(
                ForgeCinematicColors.lineStrong,
                Offset(0f, cy),
                Offset(size.width, cy),
                strokeWidth = 2.dp.toPx()
            )
            // A disc in the background colour is painted first to hide the line inside the circle.
            // Without it, the line would show through the ring. At 28 dp tall the radius is about
            // 6.2 dp.
            drawCircle(
                color = ForgeCinematicColors.bg,
                radius = size.height * 0.22f,
                center = Offset(size.width / 2f, cy)
            )
            drawCircle(
                color = ForgeCinematicColors.text3,
                radius = size.height * 0.22f,
                center = Offset(size.width / 2f, cy),
                style = Stroke(width = 1.5f.dp.toPx())
            )
        }
    )
}

// Lays out the glyph, title, message and action buttons for a load state.
@Composable
internal fun ForgeLoadStatePanel(
    state: ForgeLoadState,
    modifier: Modifier = Modifier,
    canRetry: Boolean = true,
    onRetry: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    emptyTitle: String? = null,
    emptyMessage: String? = null,
    title: String? = null,
    message: String? = null,
    retryOnEmpty: Boolean = false,
) {
    // The back and cancel flags come from whether the matching callback was supplied, and
    // forgeLoadActions turns the state and flags into the ordered list of buttons.
    val actions =
        forgeLoadActions(
            state = state,
            canRetry = canRetry,
            canGoBack = onBack != null,
            canCancel = onCancel != null,
            retryOnEmpty = retryOnEmpty,
        )
    // The action that should receive focus, or null when no action is to be focused.
    val focusTarget = forgeInitialFocus(actions)
    val focusRequester = remember { FocusRequester() }
    // Keyed on both state and target, so focus is requested again whenever the panel shows a
    // different state or a different button.
    LaunchedEffect(state, focusTarget) {
        if (focusTarget == null) return@LaunchedEffect
        // Wait one frame so the focus target is attached before requesting focus.
        withFrameNanos {}
        // requestFocus throws when the requester is not attached to any node. runCatching turns
        // that case into a silent no-op instead of a crash.
        runCatching { focusRequester.requestFocus() }
    }
    // Error states take their title and message resources from the error kind. Cancelled uses
    // fixed strings. Every other state uses the caller's empty texts, or the default empty strings
    // when those are null.
    val stateCopy =
        when (state) {
            is ForgeLoadState.Error -> stringResource(state.kind.title) to stringResource(state.kind.message)
            ForgeLoadState.Cancelled ->
                stringResource(R.string.loading_cancelled_title) to stringResource(R.string.loading_cancelled_message)
            else ->
                (
                    emptyTitle ?: stringResource(R.string.loading_empty_title)
                ) to
                    (
                        emptyMessage ?: stringResource(R.string.loading_empty_message)
                    )
        }
    // Explicit title and message override the state's text one by one. For example, a given title
    // with a null message on an error shows the caller's title above the error kind's message.
    val resolvedTitle = title ?: stateCopy.first
    val resolvedMessage = message ?: stateCopy.second
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column is centred, capped at 560 dp and marked as a polite live region without
        // merging its children.
        Column(
            modifier =
                Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 560.dp)
                    .padding(horizontal = ForgeCinematicSpacing.safeHorizontal)
                    .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Error states show the signal-lost glyph. Every other state shows the empty glyph, at
            // the same 64×28 dp size.
            when (state) {
                is ForgeLoadState.Error -> SignalLostGlyph(Modifier.size(64.dp, 28.dp))
                else -> EmptyGlyph(Modifier.size(64.dp, 28.dp))
            }
            Spacer(Modifier.height(18.dp))
            Text(
                resolvedTitle,
                style = ForgeCinematicType.headline,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                resolvedMessage,
                style = ForgeCinematicType.body,
                textAlign = TextAlign.Center,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // With no actions, the 24 dp gap and the button row are left out entirely.
            if (actions.isNotEmpty()) {
                Spacer(Modifier.height(24.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Buttons follow the order of the actions list. Only the button equal to
                    // focusTarget carries the requester used by the focus effect above.
                    actions.forEach { action ->
                        val actionModifier =
                            if (action == focusTarget) Modifier.focusRequester(focusRequester) else Modifier
                        when (action) {
                            // Retry is the only primary button and calls onRetry directly. Back
                            // and cancel use optional calls, so a missing callback makes the click
                            // do nothing.
                            ForgeLoadAction.Retry ->
                                ForgeCinematicPrimaryButton(
                                    text = stringResource(action.label),
                                    modifier = actionModifier,
                                    onClick = onRetry,
                                )
                            ForgeLoadAction.Back ->
                                ForgeCinematicSecondaryButton(
                                    text = stringResource(action.label),
                                    modifier = actionModifier,
                                    onClick = { onBack?.invoke() },
                                )
                            ForgeLoadAction.Cancel ->
                                ForgeCinematicSecondaryButton(
                                    text = stringResource(action.label),
                                    modifier = actionModifier,
                                    onClick = { onCancel?.invoke() },
                                )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Thin wrapper that forwards to ForgeLoadStatePanel, using its defaults for canRetry and the
 * empty, title and message texts.
 */
@Composable
internal fun ForgeStateForeground(
    state: ForgeLoadState,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    retryOnEmpty: Boolean = false,
) {
    ForgeLoadStatePanel(
        state,
        modifier,
        onRetry = onRetry,
        onBack = onBack,
        onCancel = onCancel,
        retryOnEmpty = retryOnEmpty,
    )

}

/**
 * Compact guide status indicator. Renders nothing at all for states that should
 * not be surfaced ([forgeGuideIndicator] returns null), does not steal focus, and
 * announces state changes to assistive technology through a polite live region.
 */
@Composable
fun ForgeGuideStatusIndicator(
    state: ForgeGuideLoadState,
    modifier: Modifier = Modifier,
) {
    // Returning here composes nothing, so the indicator takes no space for states
    // forgeGuideIndicator does not surface.
    val spec = forgeGuideIndicator(state) ?: return
    val label = stringResource(spec.labelResId)

    // Only a Partial state can carry coverage counts. Any other state gives null here.
    val partial = state as? ForgeGuideLoadState.Partial
    // Coverage is shown only when both counts are present and the view holds at least one channel,
    // which also rules out a zero denominator.
    val coverage: String? =
        if (partial != null && partial.channelsWithGuide != null && partial.channelsInView != null &&
            partial.channelsInView > 0
        ) {
            // The count with guide data is clamped to the count in view. For example, 12 channels
            // with guide data but 10 in view passes 10 and 10.
            stringResource(
                R.string.loading_guide_coverage,
                partial.channelsWithGuide.coerceAtMost(partial.channelsInView),
                partial.channelsInView,
            )
        } else {
            null
        }

    // The dot colour follows the spec's tone: accent while working, gold for notices, muted text
    // otherwise.
    val tone = when (spec.tone) {
        ForgeGuideIndicatorTone.Working -> ForgeCinematicColors.accent
        ForgeGuideIndicatorTone.Notice -> ForgeCinematicColors.gold
        ForgeGuideIndicatorTone.Neutral -> ForgeCinematicColors.text3
    }

    // The announcement joins the label and coverage with a middle dot, or is the label alone when
    // coverage is null.
    val announcement = listOfNotNull(label, coverage).joinToString(" · ")

    Column(
        modifier = modifier
            .clip(RoundedCornerShape(ForgeCinematicShapes.pill))
            .background(ForgeCinematicColors.surface1.copy(alpha = 0.92f))
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clearAndSetSemantics {
                contentDescription = announcement
                liveRegion = LiveRegionMode.Polite
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(
                Modifier
                    .size(6.dp)
                    .drawBehind { drawCircle(color = tone) },
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = label,
                style = ForgeCinematicType.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The visible coverage text is prefixed with a spaced middle dot, matching the
            // announcement.
            if (coverage != null) {
                Text(
                    text = "  ·  " + coverage,
                    style = ForgeCinematicType.caption,
                    maxLines = 1,
                )
            }
        }
        // Only animated specs, the ones that block interaction, get the indeterminate line
        // beneath the row.
        if (spec.blocksInteraction) {
            Spacer(Modifier.height(4.dp))
            ForgeSignalLine(
                progress = ForgeLoadProgress.Indeterminate,
                modifier = Modifier.width(96.dp),
            )
        }
    }
}

/**
 * Full-area overlay laid over the skeletons: a dimmed backdrop, the brand logo, a one-line
 * message, a 220 dp indeterminate line and at most one action button.
 */
@Composable
fun ForgeLoadingSignature(
    message: String,
    modifier: Modifier = Modifier,
    onCancel: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    reclaimSafeArea: Boolean = false,
) {
    Box(modifier = modifier) {
        // Dimmed backdrop with a centered vignette and two faint side glows.
        Spacer(
            modifier = Modifier
                .matchParentSize()
                .then(if (reclaimSafeArea) Modifier.forgeSkeletonReclaimSafeArea() else Modifier)
                .fillMaxSize()
                .drawWithCache {
                    // All glows are sized from the smaller dimension, so they keep their shape on
                    // wide and tall areas alike.
                    val center = Offset(size.width / 2f, size.height / 2f)
                    val radialGlow = Brush.radialGradient(
                        colors = listOf(ForgeCinematicColors.bg0.copy(alpha = 0.32999998f), Color.Transparent),
                        center = center,
                        radius = size.minDimension * 0.62f,
                    )
                    // Each side glow's centre is offset from the middle by 55 % of its radius.
                    // With a smaller side of 1080 px, the radius is 594 px and the offset is about
                    // 327 px.
                    val glowRadius = size.minDimension * 0.55f
                    val leftGlow = Brush.radialGradient(
                        colors = listOf(ForgeCinematicColors.accent.copy(alpha = 0.07f), Color.Transparent),
                        center = Offset(center.x - glowRadius * 0.55f, center.y),
                        radius = glowRadius,
                    )
                    val rightGlow = Brush.radialGradient(
                        colors = listOf(ForgeBrandOrange.copy(alpha = 0.05f), Color.Transparent),
                        center = Offset(center.x + glowRadius * 0.55f, center.y),
                        radius = glowRadius,
                    )
                    // A uniform 55 % bg0 dim is painted first, then the central glow and the
                    // accent and orange side glows on top of it.
                    onDrawBehind {
                        drawRect(ForgeCinematicColors.bg0.copy(alpha = 0.55f))
                        drawRect(radialGlow)
                        drawRect(leftGlow)
                        drawRect(rightGlow)
                    }
                }
        )

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = ForgeCinematicSpacing.safeHorizontal),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ForgeBrandLogo(null, Modifier.size(210.dp, 61.dp))
            Spacer(modifier = Modifier.height(26.dp))
            // Fixed 24 dp height, with the text hidden from accessibility by empty cleared
            // semantics. The skeleton underneath already carries the announcement.
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .widthIn(max = 440.dp)
                    .clearAndSetSemantics {},
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = message,
                    style = ForgeCinematicType.titleM.copy(color = ForgeCinematicColors.text1),
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.height(18.dp))
            ForgeSignalLine(
                progress = ForgeLoadProgress.Indeterminate,
                modifier = Modifier.width(220.dp),
                thickness = 3.dp,
            )
            Spacer(modifier = Modifier.height(30.dp))
            // Reserves 44 dp of height and at least 168 dp of width even when no button is shown,
            // so the logo and line keep the same position in either case.
            Box(
                modifier = Modifier
                    .height(44.dp)
                    .widthIn(min = 168.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The choice depends only on which callbacks are non-null. The !! below relies on
                // Cancel being chosen only with onCancel and Back only with onBack.
                when (forgeSignatureAction(onCancel != null, onBack != null)) {
                    ForgeSignatureAction.Cancel -> ForgeSignatureActionButton(
                        label = stringResource(R.string.action_cancel),
                        onClick = onCancel!!,
                    )
                    ForgeSignatureAction.Back -> ForgeSignatureActionButton(
                        label = stringResource(R.string.action_back),
                        onClick = onBack!!,
                    )
                    null -> Unit
                }
            }
        }
    }
}

/**
 * Vertical stack of soft, 4 dp-radius placeholder lines, one per width, imitating a paragraph.
 */
@Composable
private fun TextLines(
    motion: State<Float>,
    widths: List<Dp>,
    height: Dp = 10.dp,
    gap: Dp = 8.dp
) {
    Column(verticalArrangement = Arrangement.spacedBy(gap)) {
        widths.forEach { width -> Block(motion, width, height, 4.dp, SkeletonSoft) }
    }
}

/**
 * Row of placeholder pills 12 dp apart. The radius is half the height, so a 34 dp pill gets 17 dp
 * fully rounded ends.
 */
@Composable
private fun PillRow(
    motion: State<Float>,
    widths: List<Dp>,
    height: Dp = 34.dp
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        widths.forEach { width -> Block(motion, width, height, height / 2) }
    }
}

/**
 * Secondary button that takes focus as soon as it appears. The LaunchedEffect keyed on Unit runs
 * once each time the button enters composition.
 */
@Composable
private fun ForgeSignatureActionButton(
    label: String,
    onClick: () -> Unit
) {
    val secondaryActionFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // Wait one frame so the button is attached before requesting focus.
        withFrameNanos { }
        // runCatching keeps a requester that is not attached from throwing, as in the panel's
        // focus effect.
        runCatching { secondaryActionFocus.requestFocus() }
    }
    ForgeCinematicSecondaryButton(
        text = label,
        onClick = onClick,
        modifier = Modifier.focusRequester(secondaryActionFocus)
    )
}

// Expands the content over the TV safe-area insets and reports a size shrunk by them.
fun Modifier.forgeSkeletonReclaimSafeArea(): Modifier = layout { measurable, constraints ->
    val horizontal = ForgeTvSafeArea.horizontal.roundToPx()
    // Inset sizes are rounded to whole pixels once, so the measuring, reported size and placement
    // below all use the same values.
    val vertical = ForgeTvSafeArea.vertical.roundToPx()
    // Constraints.offset adds twice each inset to both the minimum and maximum bounds. For
    // example, 1920×1080 px constraints with 48 and 27 px insets become 2016×1134 px.
    val placeable = measurable.measure(
        constraints.offset(
            horizontal = horizontal * 2,
            vertical = vertical * 2
        )
    )
    // The reported size removes the added insets again and is coerced to at least 0, so the parent
    // sees the original footprint.
    layout(
        (placeable.width - horizontal * 2).coerceAtLeast(0),
        (placeable.height - vertical * 2).coerceAtLeast(0)
    ) {
        // A negative placement shifts the enlarged child up and left by one inset each, so it
        // overhangs its slot equally on all sides.
        placeable.place(-horizontal, -vertical)
    }
}

// Home loading placeholder: a metadata block followed by two poster rails,
// exposed to accessibility as a single content description.
@Composable
private fun HomeSkeleton(
    phase: State<Float>,
    description: String,
    modifier: Modifier,
) {
    val geometry = ForgeSkeletonGeometry
    // Semantics are cleared before padding, so the whole home placeholder is one accessibility
    // node carrying the description.
    Column(
        modifier = modifier
            .clearAndSetSemantics { contentDescription = description }
            .padding(
                start = 32.dp,
                top = ForgeCinematicSpacing.safeVertical,
                end = ForgeCinematicSpacing.safeHorizontal,
            ),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The metadata block has a fixed 190 dp height (170 + 20), so the rails below start at the
        // same place however its contents measure.
        Column(
            modifier = Modifier.height(170.dp + 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.height(18.dp))
            Block(phase, 320.dp, 32.dp)
            TextLines(phase, listOf(220.dp, 420.dp, 360.dp))
            Spacer(Modifier.height(4.dp))
            PillRow(phase, listOf(120.dp, 104.dp))
        }
        // Two rails of six cards each. The first uses 176×99 dp artwork and the second 160×90 dp,
        // both close to 16:9.
        SkeletonRail(phase, 176.dp, 99.dp, 12.dp, 6)
        SkeletonRail(phase, 160.dp, 90.dp, 12.dp, 6)
    }
}

// Placeholder rail: a title bar above a row of `count` card skeletons, each an artwork block plus a caption block.
@Composable
private fun SkeletonRail(
    pulse: State<Float>,
    cardW: Dp,
    artH: Dp,
    gap: Dp,
    count: Int
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Rail title placeholder, a soft 132×12 dp bar.
        Block(pulse, 132.dp, 12.dp, 4.dp, SkeletonSoft)
        Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
            repeat(count) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Block(pulse, cardW, artH, ForgeCinematicShapes.card)
                    // Captions are 70 % of the card width, for example 123.2 dp under a 176 dp
                    // card.
                    Block(pulse, cardW * 0.7f, 9.dp, 4.dp, SkeletonSoft)
                }
            }
        }
    }
}

/* ===== Layouts ================================================================================ */

/*
 * Cinematic layouts: the hero area fades into a dim horizontal gradient behind the
 * placeholder panel.
 */

@Composable
private fun DetailsSkeleton(pulse: State<Float>, series: Boolean, announce: String, modifier: Modifier) {
    // Details placeholder: a dimmed backdrop with a floating panel on the start edge holding title
    // lines, meta pills, a description and action pills, plus season tabs and two episode rows for
    // series.
    Box(
        modifier = modifier
            // Dim horizontal gradient from bg0 to a translucent surface tone.
            .drawWithCache {
                // endX keeps its default, so the gradient runs from 35 % of the width to the right
                // edge. Left of that start point the colour stays solid bg0.
                val dim = Brush.horizontalGradient(
                    listOf(ForgeCinematicColors.bg0, ForgeCinematicColors.surface1.copy(alpha = 0.6f)),
                    startX = size.width * 0.35f,
                )
                onDrawBehind { drawRect(brush = dim) }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The floating info panel, centred vertically on the start edge.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(horizontal = 48.dp)
                .fillMaxWidth(0.62f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only this inner column is collapsed into the announcement. The action-pill row below
            // sits outside it.
            Column(
                modifier = Modifier.clearAndSetSemantics { contentDescription = announce },
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Title lines
                Block(pulse, width = 340.dp, height = 38.dp)
                Block(pulse, width = 220.dp, height = 38.dp)
                // Meta pills
                PillRow(pulse, widths = listOf(44.dp, 56.dp, 72.dp, 40.dp), height = 18.dp)
                // Description
                TextLines(pulse, widths = listOf(460.dp, 440.dp, 300.dp))
                // Series add a 2 dp gap, three equal 78 dp season pills and two episode rows.
                if (series) {
                    Spacer(Modifier.height(2.dp))
                    // Season tab placeholders
                    PillRow(pulse, widths = listOf(78.dp, 78.dp, 78.dp), height = 28.dp)
                    // Two episode-card placeholders (thumb + text)
                    repeat(2) {
                        androidx.compose.foundation.layout.Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The thumbnail is 112×63 dp, a 16:9 shape.
                            Block(pulse, width = 112.dp, height = 63.dp, radius = ForgeCinematicShapes.card)
                            Spacer(Modifier.width(12.dp))
                            TextLines(pulse, widths = listOf(180.dp, 260.dp), gap = 9.dp, height = 7.dp)
                        }
                    }
                }
            }

            // Action-buttons row
            PillRow(pulse, widths = listOf(112.dp, 132.dp), height = 36.dp)
        }
    }
}

// The timeline skeleton screen: a column of placeholder rows for the guide header, channel pills and
// the programme grid. Members it uses that are declared elsewhere in this file:
//   private val ForgeSkeletonSoftColor: Color
//   private fun Block(state: State<Float>, width: Dp, height: Dp, radius: Dp = ..., color: Color = ...)
//   private fun FillBlock(state: State<Float>, modifier: Modifier, radius: Dp, color: Color)
//   private fun PillRow(state: State<Float>, widths: List<Dp>, height: Dp)

// ═══════════════════════════════════════════════════════════════════════
//  TIMELINE / EPG skeleton
// ═══════════════════════════════════════════════════════════════════════

@Composable
private fun TimelineSkeleton(
    pulse: State<Float>,
    announce: String,
    modifier: Modifier = Modifier,
) {
    // The row count is based on the configured screen height, not on the space this composable
    // actually receives.
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    val rowCount = forgeTimelineSkeletonRows(screenH.value)
    Column(
        modifier
            .padding(
                start = GuideCinematicLayout.padHorizontal,
                top = GuideCinematicLayout.padTop,
                end = GuideCinematicLayout.padHorizontal,
                bottom = GuideCinematicLayout.padBottom,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Identity row: channel-column title + programme chrome slabs.
        Row(
            Modifier.fillMaxWidth().height(88.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The channel column shows real localised heading text rather than blocks, and it
            // carries the announcement for the whole timeline placeholder.
            Column(
                Modifier
                    .width(GuideCinematicLayout.channelColumnWidth)
                    .fillMaxHeight()
                    .clearAndSetSemantics { contentDescription = announce },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // Uppercased with the default locale.
                val guideKicker = stringResource(R.string.nav_live_tv).uppercase()
                val guideTitle = stringResource(R.string.guide_title)
                Text(
                    text = guideKicker,
                    style = ForgeCinematicType.eyebrow.copy(fontSize = 11.sp, lineHeight = 14.sp),
                    maxLines = 1,
                )
                Text(
                    text = guideTitle,
                    style = ForgeCinematicType.headline.copy(fontSize = 26.sp, lineHeight = 28.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The weighted row takes all width left after the channel column, holding a logo block
            // and three programme-detail lines.
            Row(Modifier.weight(1f).fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
                Block(pulse, 64.dp, 40.dp, ForgeCinematicShapes.logo)   // logo chrome
                Spacer(Modifier.width(16.dp))
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Block(pulse, 220.dp, 22.dp)                          // show headline
                    Block(pulse, 140.dp, 9.dp, radius = 4.dp, color = SkeletonSoft)
                    Block(pulse, 300.dp, 9.dp, radius = 4.dp, color = SkeletonSoft)
                }
            }
        }

        // Rail filter + now chip pills.
        PillRow(pulse, listOf(96.dp, 64.dp, 64.dp), height = 30.dp)
        Spacer(Modifier.height(6.dp))

        // Time axis
        Row(Modifier.height(24.dp), verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.width(GuideCinematicLayout.channelColumnWidth))
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                repeat(5) { Block(pulse, 34.dp, 8.dp, radius = 3.dp, color = SkeletonSoft) }
            }
        }
        // Each row is 30 dp plus a 2 dp gap, minus the gap after the last row. Eight rows give 32
        // × 8 − 2 = 254 dp.
        Box(
            Modifier
                .fillMaxWidth()
                .height((32.dp * rowCount.toFloat() - 2.dp)),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                repeat(rowCount) { row ->
                    Row(Modifier.height(30.dp), verticalAlignment = Alignment.CenterVertically) {
                        Row(
                            Modifier.width(GuideCinematicLayout.channelColumnWidth).fillMaxHeight(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Block(pulse, 36.dp, 22.dp, radius = 4.dp)
                            Spacer(Modifier.width(10.dp))
                            // Channel-name widths cycle through 110, 94 and 78 dp, so neighbouring
                            // rows differ.
                            Block(pulse, (110 - (row % 3) * 16).dp, 8.dp, radius = 4.dp, color = SkeletonSoft)
                        }
                        // Each row gets its own list of relative programme lengths, so the grid
                        // looks irregular.
                        val cells = forgeTimelineSkeletonCells(row)
                        Row(
                            Modifier.weight(1f).fillMaxHeight(),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Dividing by the total turns the cells into fractions of the row. For
                            // example, cells 2, 3 and 5 become weights 0.2, 0.3 and 0.5.
                            val total = cells.sum().toFloat()
                            cells.forEach { w ->
                                FillBlock(pulse, Modifier.weight(w / total).fillMaxHeight(), 4.dp, SkeletonSoft)
                            }
                        }
                    }
                }
            }
        }
        // Row for the "now" marker, offset by the channel column so it spans only the programme
        // area.
        Row(
            Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Spacer(Modifier.width(GuideCinematicLayout.channelColumnWidth))
            Box(Modifier.weight(1f).fillMaxHeight()) {
                Spacer(
                    Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(0.25f)
                        .drawBehind {
                            // Drawn on the right edge of a spacer a quarter of the programme
                            // width, a vertical line at 30 % of the live colour marks the current
                            // time.
                            drawLine(
                                color = ForgeCinematicColors.live.copy(alpha = 0.3f),
                                start = Offset(size.width, 0f),
                                end = Offset(size.width, size.height),
                                strokeWidth = 1.5.dp.toPx(),
                            )
                        },
                )
            }
        }
        Spacer(Modifier.weight(1f))
        // Footer slab.
        Spacer(Modifier.height(30.dp))
    }
}

// Crossfades between the delayed skeleton, the load-state panel and the loaded content,
// which may carry a refresh pill, a partial notice or an inline error banner on top.
@Composable
fun ForgeLoadSurface(
    surface: ForgeSkeletonSurface,
    state: ForgeLoadState,
    hasContent: Boolean,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
    canRetry: Boolean = true,
    emptyTitle: String? = null,
    emptyMessage: String? = null,
    content: @Composable () -> Unit,
) {
    // forgeLoadSurfaceMode combines the state with whether content exists, so the same state can
    // lead to a skeleton or to content with an overlay.
    val mode = forgeLoadSurfaceMode(state, hasContent)
    val reduce = LocalForgeReduceMotion.current
    // The modes collapse into three crossfade targets. A change between modes inside the same
    // step, such as refresh pill to partial notice, swaps in place without a crossfade.
    val revealStep = when (mode) {
        ForgeLoadSurfaceMode.Skeleton -> 0
        ForgeLoadSurfaceMode.Empty, ForgeLoadSurfaceMode.Error, ForgeLoadSurfaceMode.Cancelled -> 1
        else -> 2
    }
    // Holds the last state shown by the panel step, so an outgoing panel keeps its copy and
    // buttons while it fades out.
    val panelState = remember { mutableStateOf(state) }
    // Assigned during composition, and only while the panel step is the target. When the surface
    // moves to another step, the outgoing panel keeps its last state.
    if (revealStep == 1) panelState.value = state

    // The crossfade duration comes from the reduce-motion policy, like the reveal fade.
    Crossfade(
        targetState = revealStep,
        modifier = modifier,
        animationSpec = tween(ForgeLoadingMotion.crossfadeMs(reduce)),
        label = "load-surface",
    ) { step ->
        when (step) {
            // The skeleton waits for the reveal delay, so a load that finishes sooner goes
            // straight to the panel or content.
            0 -> ForgeDelayedReveal {
                ForgeSkeleton(surface, onBack = onBack, onCancel = onCancel)
            }
            1 -> ForgeLoadStatePanel(
                state = panelState.value,
                canRetry = canRetry,
                onRetry = onRetry,
                onBack = onBack,
                onCancel = onCancel,
                emptyTitle = emptyTitle,
                emptyMessage = emptyMessage,
            )
            else -> Box(Modifier.fillMaxSize()) {
                // Content is composed first, so the overlay chosen below is drawn on top of it
                // inside the same box.
                content()
                when (mode) {
                    ForgeLoadSurfaceMode.ContentWithRefresh -> ForgeRefreshPill(
                        Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 22.dp),
                    )

                    ForgeLoadSurfaceMode.ContentWithPartialNotice -> ForgePartialNotice(
                        Modifier.align(Alignment.TopEnd).padding(top = 14.dp, end = 22.dp),
                    )

                    // Without canRetry, the banner gets a null callback and shows no retry button.
                    ForgeLoadSurfaceMode.ContentWithInlineError -> ForgeInlineErrorBanner(
                        onRetry = if (canRetry) onRetry else null,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 18.dp),
                    )
                    else -> Unit
                }
            }
        }
    }
}

/**
 * Full-screen placeholder for one surface: the surface-specific skeleton, with
 * ForgeLoadingSignature stretched over it.
 */
@Composable
fun ForgeSkeleton(
    surface: ForgeSkeletonSurface,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    guideState: ForgeGuideLoadState = ForgeGuideLoadState.Initial,
    onCancel: (() -> Unit)? = null,
) {
    val pulse = rememberForgeSkeletonPulse()
    val announcement = stringResource(surface.announcement)
    Box(modifier.fillMaxSize()) {
        // Shared base modifier for every layout: fill the box and paint the backdrop colour.
        val base = Modifier.fillMaxSize().background(ForgeCinematicColors.bg)
        when (surface) {
            ForgeSkeletonSurface.Home -> HomeSkeleton(pulse, announcement, base)
            ForgeSkeletonSurface.LiveOnAir -> LiveSkeleton(pulse, announcement, base)
            // The catalog skeleton creates its own pulse, so none is passed here.
            ForgeSkeletonSurface.Movies -> CatalogSkeleton(series = false, announcement, base)
            ForgeSkeletonSurface.Series -> CatalogSkeleton(series = true, announcement, base)
            ForgeSkeletonSurface.MovieDetails -> DetailsSkeleton(pulse, series = false, announcement, base)
            ForgeSkeletonSurface.SeriesDetails -> DetailsSkeleton(pulse, series = true, announcement, base)
            ForgeSkeletonSurface.Timeline -> TimelineSkeleton(pulse, announcement, base)
            // The collections layout takes no announcement parameter, so its description is
            // attached to the modifier here.
            ForgeSkeletonSurface.Collections -> CollectionsSkeleton(pulse, base.clearAndSetSemantics { contentDescription = announcement })
        }
        // The loading signature overlays the skeleton; only the timeline shows the
        // guide indicator's label in place of the surface's own message.
        val guide = forgeGuideIndicator(guideState)
            ?.takeIf { surface == ForgeSkeletonSurface.Timeline }
        // Only the timeline with a surfaced guide indicator uses the guide label. Home with any
        // guide state, for example, still shows its own signature message.
        val signatureLabel = stringResource(guide?.labelResId ?: surface.signatureMessage)
        // Movies and Series extend the signature backdrop over the safe area, matching
        // CatalogSkeleton, which does the same.
        val isCatalog = surface == ForgeSkeletonSurface.Movies ||
            surface == ForgeSkeletonSurface.Series
        ForgeLoadingSignature(
            message = signatureLabel,
            modifier = Modifier.matchParentSize(),
            onCancel = onCancel,
            onBack = onBack,
            reclaimSafeArea = isCatalog,
        )
    }
}

/**
 * Live TV placeholder with three columns whose widths come from forgeLiveColumns: categories,
 * channel list, and preview context.
 */
@Composable
private fun LiveSkeleton(pulse: State<Float>, announce: String, modifier: Modifier) {
    BoxWithConstraints(modifier) {
        // The padding (14 dp start, 22 dp end) is removed before the width is handed over. For
        // example, 960 dp of width gives 924 dp.
        val m = forgeLiveColumns((maxWidth - 14.dp - 22.dp).value.toInt())
        Row(Modifier.fillMaxSize().padding(start = 14.dp, top = 16.dp, end = 22.dp), Arrangement.Start, Alignment.Top) {
            // Remembered and keyed on the announcement, so recomposition reuses the same semantics
            // lambda while the text is unchanged.
            val description = remember<SemanticsPropertyReceiver.() -> Unit>(announce) { { contentDescription = announce } }
            Column(Modifier.width(m.index.dp).fillMaxHeight().clearAndSetSemantics(description), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val catLabel = stringResource(R.string.nav_live_tv)
                val catStyle = ForgeCinematicType.display.copy(fontSize = 30.sp, lineHeight = 34.sp)
                Text(
                    text = catLabel,
                    modifier = Modifier.height(34.dp),
                    style = catStyle,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Spacer(Modifier.height(ForgeCinematicSpacing.s8))
                // Search-pill placeholder as wide as the category column, with 17 dp ends on a 34
                // dp height.
                Block(pulse, m.index.dp, 34.dp, 17.dp, SkeletonSoft)
                Spacer(Modifier.height(12.dp))
                // Nine category lines whose widths cycle through 128, 106 and 84 dp.
                repeat(9) { i ->
                    Box(modifier = Modifier.height(27.dp), contentAlignment = Alignment.CenterStart) {
                        Block(pulse, (128 - (i % 3) * 22).dp, 10.dp, 4.dp, SkeletonSoft)
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // clipToBounds together with the unbounded list below measures all fourteen rows at
            // full size and cuts off whatever exceeds the column.
            Column(Modifier.width(m.channels.dp).fillMaxHeight().clipToBounds(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Row(Modifier.fillMaxWidth().height(34.dp), verticalAlignment = Alignment.CenterVertically) {
                    FillBlock(pulse, Modifier.weight(1f).height(34.dp), 17.dp, SkeletonSoft)
                }
                Spacer(Modifier.height(8.dp))
                // Fourteen 36 dp rows with 2 dp gaps measure 530 dp tall, whatever height is
                // available.
                Column(Modifier.wrapContentHeight(Alignment.Top, unbounded = true), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    repeat(14) { i ->
                        Row(Modifier.height(36.dp), verticalAlignment = Alignment.CenterVertically) {
                            Block(pulse, 18.dp, 9.dp, 3.dp, SkeletonSoft)
                            Spacer(Modifier.width(10.dp)); Block(pulse, 44.dp, 28.dp, ForgeCinematicShapes.logo); Spacer(Modifier.width(10.dp))
                            Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                                // Title widths cycle through 140, 126, 112 and 98 dp, and subtitle
                                // widths through 170, 150 and 130 dp.
                                Block(pulse, (140 - (i % 4) * 14).dp, 9.dp, 4.dp)
                                Block(pulse, (170 - (i % 3) * 20).dp, 7.dp, 3.dp, SkeletonSoft)
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.width(20.dp))
            Column(Modifier.width(m.context.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // A 42 dp offset (34 + 8) lines the preview up with the first channel row, below
                // the channel column's search pill.
                Spacer(Modifier.height(34.dp + 8.dp))
                FillBlock(pulse, Modifier.fillMaxWidth().height(m.previewHeight.dp), ForgeCinematicShapes.tile, SkeletonSoft)
                Block(pulse, 64.dp, 40.dp, ForgeCinematicShapes.logo)
                // Text lines are fractions of the context width. At 300 dp they are 210 dp and 150
                // dp wide.
                Block(pulse, (m.context * 0.70f).dp, 18.dp)
                Block(pulse, (m.context * 0.50f).dp, 9.dp, 4.dp, SkeletonSoft)
            }
        }
    }
}

/**
 * Catalog loading skeleton: lays out the title, the placeholder rows and the
 * card grid while content is loading.
 */
@Composable
private fun CatalogSkeleton(series: Boolean, announce: String, modifier: Modifier) {
    val geometry = ForgeSkeletonGeometry
    val pulse = rememberForgeSkeletonPulse()
    // The safe area is reclaimed before filling and painting, so the backdrop also covers the
    // inset margins.
    Box(
        modifier = modifier
            .forgeSkeletonReclaimSafeArea()
            .fillMaxSize()
            .background(ForgeCinematicColors.bg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 16.dp, end = 24.dp, bottom = 6.dp),
        ) {
            Column(
                modifier = Modifier
                    .width(184.dp)
                    .fillMaxHeight()
                    .clearAndSetSemantics { contentDescription = announce },
            ) {
                Text(
                    text = stringResource(if (series) R.string.nav_series else R.string.nav_movies),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = ForgeCinematicType.display.copy(fontSize = 31.sp, lineHeight = 34.sp),
                )
                Spacer(Modifier.height(ForgeCinematicSpacing.s12))
                Block(pulse, width = 184.dp, height = 34.dp, radius = 17.dp, color = SkeletonSoft)
                Spacer(Modifier.height(ForgeCinematicSpacing.s12))
                // Twelve category lines whose widths cycle through 150, 132, 114 and 96 dp.
                repeat(12) { index ->
                    Box(Modifier.height(30.dp), contentAlignment = Alignment.CenterStart) {
                        Block(
                            pulse,
                            width = (150 - (index % 4) * 18).dp,
                            height = 10.dp,
                            radius = 4.dp,
                            color = SkeletonSoft,
                        )
                    }
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.fillMaxWidth().height(74.dp)) {
                    Row(Modifier.fillMaxWidth().height(34.dp), verticalAlignment = Alignment.CenterVertically) {
                        Block(pulse, width = 200.dp, height = 24.dp)
                    }
                    Spacer(Modifier.height(5.dp))
                    Block(pulse, width = 220.dp, height = 9.dp, radius = 4.dp, color = SkeletonSoft)
                }
                // The grid gets all height left below the 74 dp header, and anything that
                // overflows it is clipped.
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().clipToBounds()) {
                    // 8 dp is removed from the width for the 4 dp start and end padding of the
                    // grid column.
                    val grid = forgeCatalogSkeletonGrid(
                        (maxWidth - 8.dp).value.toInt(),
                        maxHeight.value.toInt(),
                    )
                    // Unbounded height lets every row measure at its natural size, while the
                    // clipping box above cuts off the overflow.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 4.dp, top = 6.dp, end = 4.dp)
                            .wrapContentHeight(Alignment.Top, unbounded = true),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        repeat(grid.rows) {
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                repeat(grid.columns) {
                                    // Equal weights split each row's width evenly among the
                                    // columns.
                                    CatalogSkeletonCard(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    // A 22 dp fade into the backdrop along the bottom edge softens the clipped
                    // last row.
                    Spacer(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(22.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, ForgeCinematicColors.bg),
                                ),
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Computes the columns and visible rows of the catalog placeholder grid. For example, an 800 dp
 * width with 5 columns leaves 752 dp after four 12 dp gaps. Each poster is then 150.4 dp wide and
 * 225.6 dp tall (2:3), and each row is 253.6 dp with its label and metric lines.
 */
internal fun forgeCatalogSkeletonGrid(gridWidthDp: Int, gridHeightDp: Int): ForgeSkeletonGrid {
    val columns = forgeCatalogGridColumns(gridWidthDp)
    val gap = 12
    val labelHeight = 18
    val metricHeight = 10
    val contentWidth = gridWidthDp - (columns - 1) * gap
    val posterWidth = contentWidth.toFloat() / columns
    val posterHeight = posterWidth / 0.6666667f
    val rowHeight = posterHeight + labelHeight + metricHeight
    // Rounding up counts a partly visible row. For example, 600 dp over 253.6 dp gives 2.37, so 3
    // rows. The result is clamped to 1..4, so a zero height still yields one row.
    val rows = ceil(gridHeightDp / rowHeight).toInt().coerceIn(1, 4)
    return ForgeSkeletonGrid(columns, rows)
}

// Catalog callbacks that ignore every event.
internal fun forgeInertCatalogCallbacks(): ForgeCatalogCallbacks = ForgeCatalogCallbacks(
    retry = {},
    refresh = {},
    selectCategory = {},
    search = {},
    searchCategories = {},
    sort = {},
    toggleFavorite = {},
    setWatched = { _, _ -> },
    openDetails = { _, _ -> },
    null,
    false,
)

/* ─────────────────────────────────────────────────────────────────────────────
 * Surface-specific skeletons
 * ───────────────────────────────────────────────────────────────────────────── */

@Composable
private fun CollectionsSkeleton(state: State<Float>, modifier: Modifier) {
    // Collections placeholder: a header with title blocks on the left and a pill on the right,
    // above the shared tile grid.
    Column(
        modifier = modifier.padding(
            horizontal = ForgeCinematicSpacing.safeHorizontal,
            vertical = ForgeCinematicSpacing.safeVertical,
        ),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
    ) {
        // Header
        val g = ForgeSkeletonGeometry
        // SpaceBetween pushes the 150×34 dp pill to the far end, with its 17 dp radius giving
        // fully rounded ends.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                Block(state, 200.dp, 28.dp)
                Block(state, 120.dp, 9.dp, 4.dp, SkeletonSoft)
            }
            Block(state, 150.dp, 34.dp, 17.dp)
        }
        // Tile grid
        CollectionsGrid(state)
    }
}

/**
 * Standalone tile-grid skeleton. Same visual as the grid that
 * CollectionsSkeleton renders, but sized to fill the host container,
 * with no header above it.
 */
@Composable
fun ForgeCollectionsGridSkeleton(modifier: Modifier = Modifier) {
    val state = rememberForgeSkeletonPulse()
    val announcement = stringResource(ForgeSkeletonSurface.Collections.announcement)
    // Padding comes before clipToBounds, so tiles that overflow the padded area are cut. Semantics
    // collapse the grid into one announcement.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 4.dp, top = 8.dp, end = 4.dp)
            .clipToBounds()
            .clearAndSetSemantics { contentDescription = announcement },
    ) {
        CollectionsGrid(state)
    }
}

// Collections grid placeholder: two rows of responsive skeleton tiles with
// two short blocks under each tile.
@Composable
private fun CollectionsGrid(state: State<Float>) {
    val gap = 18.dp
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The column count depends on the available width, a 250 dp minimum cell and the 18 dp
        // gap, with bounds of 2 and 5 passed in.
        val columns = forgeCollectionsGridColumns(
            widthDp = maxWidth.value.toInt(),
            minCellDp = 250,
            gapDp = gap.value.toInt(),
            min = 2,
            max = 5
        )
        // Width left after the gaps, split evenly. For example, 1200 dp with 4 columns gives (1200
        // − 54) / 4 = 286.5 dp per tile.
        val tileWidth = (maxWidth - gap * (columns - 1)) / columns
        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
            // Exactly two rows are drawn whatever the available height.
            repeat(2) {
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    repeat(columns) { col ->
                        Column(modifier = Modifier.width(tileWidth), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The image fills the tile width at 16:9, so a 286.5 dp tile gets an
                            // image about 161.2 dp tall.
                            FillBlock(state, Modifier.fillMaxWidth().aspectRatio(16f / 9f), ForgeCinematicShapes.tile)
                            // Title widths alternate between 60 % of the tile in even columns and
                            // 45 % in odd columns. The second line is always 30 %.
                            Block(state, tileWidth * (0.60f - 0.15f * (col % 2)), 10.dp, 4.dp, SkeletonSoft)
                            Block(state, tileWidth * 0.30f, 8.dp, 4.dp, SkeletonSoft)
                        }
                    }
                }
            }
        }
    }
}
