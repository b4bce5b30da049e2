/*
 * Renders the TV programme guide's channel rows, programme cells, empty bands, edge arrows and
 * pills in Compose, next to the pure pixel and time arithmetic they depend on.
 * guideProgrammeVisualState sorts each programme into Past, Current or Future against the current
 * time, and that state drives ForgeGuideProgrammeButton's colours, live progress fill and
 * start-time label. Edge arrows call into guideEdgeScrollDecision, which either scrolls within the
 * loaded time window or asks for the window to shift. Labels in cells whose start has scrolled out
 * of view are kept readable by guideStickyLabel. It reads the inset lambdas during layout rather
 * than during composition. Each focusable control keeps its own local focused flag, which it uses
 * to swap to on-focus colours.
 */
package com.melsazo.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ButtonShape
import androidx.tv.material3.Text

/**
 * Turns an edge-arrow press into a new horizontal offset plus an optional window shift. It moves
 * one viewport width while more than 1px of room is left in that direction. Otherwise it requests
 * a shift and jumps to the opposite end. Example with viewport 600 and maxOffset 2400: Earlier at
 * 900 gives 300 with no shift, and Earlier at 0.5 gives Earlier with offset 2400. Later at 2000
 * gives 2400 with no shift, and Later at 2399.5 gives Later with offset 0. maxOffset must be at
 * least 0, because coerceIn throws when its lower bound exceeds its upper bound.
 */
internal fun guideEdgeScrollDecision(
    direction: GuideEdgeDirection,
    currentOffset: Float,
    viewportWidth: Float,
    maxOffset: Float,
): GuideEdgeScrollDecision {
    // The decision is based on the clamped offset, so a stale offset past either end is first
    // treated as sitting at that end.
    val clampedOffset = currentOffset.coerceIn(0f, maxOffset)
    return when (direction) {
        GuideEdgeDirection.Earlier ->
            if (clampedOffset > 1f) {
                GuideEdgeScrollDecision(
                    (clampedOffset - viewportWidth).coerceAtLeast(0f),
                    GuideWindowShift.None,
                )
            } else {
                // Landing at maxOffset shows the end of the newly loaded earlier window, which is
                // the part next to where the view was.
                GuideEdgeScrollDecision(
                    maxOffset,
                    GuideWindowShift.Earlier,
                )
            }

        GuideEdgeDirection.Later ->
            if (clampedOffset < maxOffset - 1f) {
                GuideEdgeScrollDecision(
                    (clampedOffset + viewportWidth).coerceAtMost(maxOffset),
                    GuideWindowShift.None,
                )
            } else {
                // After a Later shift the view starts at offset 0, the beginning of the new
                // window.
                GuideEdgeScrollDecision(
                    0f,
                    GuideWindowShift.Later,
                )
            }
    }
}

/**
 * Treats a programme as the half-open interval [start, stop). A programme ending exactly at now is
 * Past, and one starting exactly at now is Current. Past is tested first, so any programme with
 * stop <= now counts as Past whatever its start. Example: start 200, stop 100, now 150 gives Past,
 * while now 50 gives Future.
 */
internal fun guideProgrammeVisualState(
    nowMillis: Long,
    startMillis: Long,
    stopMillis: Long,
): GuideProgrammeVisualState = when {
    stopMillis <= nowMillis -> GuideProgrammeVisualState.Past
    startMillis <= nowMillis && nowMillis < stopMillis -> GuideProgrammeVisualState.Current
    else -> GuideProgrammeVisualState.Future
}

/**
 * Gives where now falls across the visible time span as a fraction from 0 to 1. It returns null
 * when the span is empty or inverted, or when now lies outside [visibleStart, visibleEnd).
 * Example: start 1000, end 5000, now 2000 gives (2000 − 1000) / 4000 = 0.25.
 */
fun guideNowLineFraction(
    nowMillis: Long,
    visibleStartMillis: Long,
    visibleEndMillis: Long,
): Float? {
    if (visibleEndMillis <= visibleStartMillis) return null
    if (nowMillis < visibleStartMillis || nowMillis >= visibleEndMillis) return null

    // Computing in Double means span (Long minus Double) cannot overflow the way a Long
    // subtraction could for extreme inputs.
    val start = visibleStartMillis.toDouble()
    val span = visibleEndMillis - start
    // This is a second guard on the Double span before dividing; the final clamp keeps the result
    // inside 0..1.
    if (!span.isFinite() || span <= 0.0) return null
    return ((nowMillis - start) / span)
        .coerceIn(0.0, 1.0)
        .toFloat()
}

/**
 * Live-marker colour used on top of the focus fill in place of colors.live.
 */
private val GuideLiveOnFocus = androidx.compose.ui.graphics.Color(0xFFC62F3A)
/**
 * Colour for secondary text, such as channel numbers and start times, when the control is focused.
 */
private val GuideMutedOnFocus = androidx.compose.ui.graphics.Color(0xFF3A4654)
/**
 * Shared by every guide cell through guideButtonShape.
 */
private val GuideCellShape = RoundedCornerShape(5.dp)

/**
 * Uses the same 5dp rounded shape in every interaction state, so focusing, pressing or disabling a
 * cell never changes its corners.
 */
@Composable
private fun guideButtonShape(): ButtonShape = ButtonDefaults.shape(
    shape = GuideCellShape,
    focusedShape = GuideCellShape,
    pressedShape = GuideCellShape,
    disabledShape = GuideCellShape,
    focusedDisabledShape = GuideCellShape,
)

/**
 * Draws one entry in the channel column. When selected and unfocused it has a surface2 background
 * and an accent bar. When focused the focus fill replaces the background and the bar is hidden,
 * and the number and name switch to on-focus colours. Focus is tracked in local state because the
 * content colours are set per child rather than only through the button colours.
 */
@Composable
fun ForgeGuideChannelButton(
    channelName: String,
    channelNumber: Int?,
    logoUrl: String?,
    selected: Boolean,
    showNumberColumn: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    // A scale of 1 in every state stops the TV button from growing on focus, which would overlap
    // neighbouring rows.
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        scale = ButtonDefaults.scale(1f, 1f, 1f, 1f, 1f),
        shape = guideButtonShape(),
        colors = ButtonDefaults.colors(
            containerColor = if (selected) colors.surface2 else Color.Transparent,
            contentColor = colors.text1,
            focusedContainerColor = colors.focus,
            focusedContentColor = colors.textOnFocus,
            pressedContainerColor = colors.focus,
        ),
        contentPadding = PaddingValues(start = 0.dp, end = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 3dp accent bar at the leading edge that marks the selected channel only while it
            // is not focused.
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .padding(vertical = 5.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        color = if (selected && !focused) colors.accent else Color.Transparent,
                    ),
            )
            // When the column is shown, a null number renders as an empty string in the fixed 26dp
            // slot, so logos and names stay aligned across rows.
            if (showNumberColumn) {
                Text(
                    text = channelNumber?.toString().orEmpty(),
                    modifier = Modifier.width(26.dp),
                    style = ForgeCinematicType.caption.copy(
                        color = if (focused) GuideMutedOnFocus else if (selected) colors.accent else colors.text3,
                        fontSize = 11.sp,
                        textAlign = TextAlign.End,
                    ),
                    maxLines = 1,
                )
            }
            LiveLogo(
                logoUrl,
                channelName,
                40.dp,
                24.dp,
            )
            // weight(1f) gives the name whatever width the bar, number and logo leave, and it
            // ellipsizes on one line.
            Text(
                text = channelName,
                modifier = Modifier.weight(1f),
                style = ForgeCinematicType.titleM.copy(
                    color = if (focused) colors.textOnFocus else colors.text1,
                    fontSize = 13.sp,
                    fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Medium,
                    lineHeight = 16.sp,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws one programme cell. Past cells are transparent with a thin outline, the Current cell gets
 * a live bar, a dot and a progress fill, and Future cells use a subtle fill. The inset lambdas say
 * how many pixels of the cell are hidden under the leading and trailing viewport edges. They are
 * passed to guideStickyLabel and the time-label layout, and are read only at layout time.
 */
@Composable
internal fun ForgeGuideProgrammeButton(
    title: String,
    startLabel: String?,
    visualState: GuideProgrammeVisualState,
    progress: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingInsetPx: () -> Int = { 0 },
    trailingInsetPx: () -> Int = { 0 },
) {
    val colors = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    val isCurrent = visualState == GuideProgrammeVisualState.Current
    val isPast = visualState == GuideProgrammeVisualState.Past
    Button(
        onClick = onClick,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .then(
                if (isPast && !focused) {
                    Modifier.drawBehind {
                        drawRoundRect(
                            color = colors.line,
                            cornerRadius = CornerRadius(5.dp.toPx(), 5.dp.toPx()),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                    }
                } else {
                    Modifier
                },
            ),
        scale = ButtonDefaults.scale(1f, 1f, 1f, 1f, 1f),
        shape = guideButtonShape(),
        colors = ButtonDefaults.colors(
            containerColor = when (visualState) {
                GuideProgrammeVisualState.Past -> Color.Transparent
                GuideProgrammeVisualState.Current -> colors.surface3
                GuideProgrammeVisualState.Future -> colors.restFillSubtle
            },
            contentColor = if (isPast) colors.text3 else colors.text1,
            focusedContainerColor = colors.focus,
            focusedContentColor = colors.textOnFocus,
            pressedContainerColor = colors.focus,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
        ) {
            // The progress fill's width comes from forgeProgressFraction(progress), and its alpha
            // drops slightly when focused so the fill still reads over the focus colour.
            if (isCurrent) {
                val liveColor = if (focused) GuideLiveOnFocus else colors.live
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(forgeProgressFraction(progress))
                        .background(liveColor.copy(alpha = if (focused) 0.10f else 0.13f)),
                )
                // Drawn after the fill, so this 3dp live bar sits above it at the cell's leading
                // edge.
                Box(
                    modifier = Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(if (focused) GuideLiveOnFocus else colors.live),
                )
            }
            // guideStickyLabel comes before padding, so the padding applies inside the shifted,
            // narrowed label area. The dot, time and title therefore slide together when the
            // cell's start scrolls away.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .guideStickyLabel(leadingInsetPx, trailingInsetPx)
                    .padding(start = if (isCurrent) 9.dp else 8.dp, end = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (isCurrent) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .clip(CircleShape)
                            .background(if (focused) GuideLiveOnFocus else colors.live),
                    )
                }
                // The time label is only composed when a start label exists, and its custom layout
                // may then still hide it.
                if (startLabel != null) {
                    Text(
                        text = startLabel,
                        modifier = Modifier.layout { measurable, constraints ->
                            val shown = guideCellShowsTime(
                                leading = leadingInsetPx(),
                                available = constraints.maxWidth,
                                minimum = 150.dp.roundToPx() - 32.dp.roundToPx(),
                            )
                            if (!shown) {
                                // Reporting zero size without measuring gives the title the width
                                // the time would have used.
                                layout(0, 0) {}
                            } else {
                                val placeable = measurable.measure(constraints)
                                layout(placeable.width, placeable.height) {
                                    placeable.place(0, 0)
                                }
                            }
                        },
                        style = ForgeCinematicType.caption.copy(
                            color = if (focused) GuideMutedOnFocus else if (isCurrent) colors.live else colors.text3,
                            fontSize = 11.sp,
                        ),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Colour precedence is focused, then Past, then Current, then Future's text2, so
                // focus always wins.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = ForgeCinematicType.label.copy(
                        color = when {
                            focused -> colors.textOnFocus
                            isPast -> colors.text3
                            isCurrent -> colors.text1
                            else -> colors.text2
                        },
                        fontSize = 12.sp,
                        fontWeight = if (isCurrent || focused) FontWeight.SemiBold else FontWeight.Medium,
                        lineHeight = 15.sp,
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws a non-focusable placeholder band with a dashed outline and a "no data" label. The label is
 * kept visible with guideStickyLabel using only the leading inset; the trailing inset stays at its
 * default of 0.
 */
@Composable
fun ForgeGuideEmptyBand(
    leadingInsetPx: () -> Int,
    modifier: Modifier = Modifier,
) {
    val colors = ForgeCinematicColors
    Box(
        modifier = modifier.drawBehind {
            drawRoundRect(
                color = colors.lineStrong,
                cornerRadius = CornerRadius(5.dp.toPx(), 5.dp.toPx()),
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(5.dp.toPx(), 4.dp.toPx()),
                    ),
                ),
            )
        },
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = stringResource(R.string.guide_no_data),
            modifier = Modifier
                .guideStickyLabel(leadingInsetPx)
                .padding(horizontal = 10.dp),
            style = ForgeCinematicType.caption.copy(
                color = colors.text3,
                fontSize = 11.sp,
                fontStyle = FontStyle.Italic,
            ),
            maxLines = 1,
        )
    }
}

/**
 * A focusable placeholder cell that is transparent at rest. Its "no data" text is composed only
 * while it holds focus, so unfocused empty cells show nothing.
 */
@Composable
fun ForgeGuideEmptyProgrammeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        modifier = modifier.onFocusChanged { focused = it.isFocused },
        scale = ButtonDefaults.scale(1f, 1f, 1f, 1f, 1f),
        shape = guideButtonShape(),
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = colors.text3,
            focusedContainerColor = colors.focus,
            focusedContentColor = colors.textOnFocus,
            pressedContainerColor = colors.focus,
        ),
        contentPadding = PaddingValues(horizontal = 10.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (focused) {
                Text(
                    text = stringResource(R.string.guide_no_data),
                    style = ForgeCinematicType.caption.copy(
                        color = colors.textOnFocus,
                        fontSize = 11.sp,
                        fontStyle = FontStyle.Italic,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Draws an overlay at one side of the grid: a gradient fading from the background colour at the
 * outer edge to transparent inward, with a circular arrow. When disabled it cannot take focus or
 * clicks, and it is drawn more translucent with a dimmed arrow. Its accessibility description
 * comes from the direction's string resource.
 */
@Composable
internal fun ForgeGuideEdgeButton(
    direction: GuideEdgeDirection,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    val contentDescription = stringResource(
        when (direction) {
            GuideEdgeDirection.Earlier -> R.string.guide_earlier
            GuideEdgeDirection.Later -> R.string.guide_later
        },
    )
    // The overlay is weaker when disabled: 0.98 versus 0.7 at the outer edge, times 0.85 at the
    // middle stop.
    val alpha = if (enabled) 0.98f else 0.7f
    // Earlier is opaque at x=0, the left edge, and Later is opaque at its right edge, so each
    // fades toward the grid.
    val fadeBrush = when (direction) {
        GuideEdgeDirection.Earlier -> Brush.horizontalGradient(
            0f to colors.bg.copy(alpha = alpha),
            0.45f to colors.bg.copy(alpha = alpha * 0.85f),
            1f to colors.bg.copy(alpha = 0f),
        )
        GuideEdgeDirection.Later -> Brush.horizontalGradient(
            0f to colors.bg.copy(alpha = 0f),
            0.55f to colors.bg.copy(alpha = alpha * 0.85f),
            1f to colors.bg.copy(alpha = alpha),
        )
    }
    Box(
        modifier = modifier
            .focusProperties { canFocus = enabled }
            .onFocusChanged { focused = it.isFocused }
            .semantics { this.contentDescription = contentDescription }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .background(fadeBrush),
        contentAlignment = Alignment.Center,
    ) {
        // With reduce-motion on, the target stays at 1, so focus only changes colour and never
        // animates.
        val reduceMotion = LocalForgeReduceMotion.current
        val arrowScale by animateFloatAsState(
            targetValue = if (focused && !reduceMotion) 1.10f else 1f,
            label = "guideEdgeArrowScale",
        )
        Box(
            modifier = Modifier
                .size(30.dp)
                .graphicsLayer {
                    scaleX = arrowScale
                    scaleY = arrowScale
                }
                .clip(CircleShape)
                .background(if (focused) colors.focus else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(14.dp)) {
                // The chevron's point sits at the left x for both directions. For Earlier that is
                // 28% of the width, pointing left, and for Later it is 72%, pointing right.
                // Example at 28px: the Earlier point is at 7.84 and its arms at 19.04.
                val left = size.width * if (direction == GuideEdgeDirection.Earlier) 0.28f else 0.72f
                val right = size.width * if (direction == GuideEdgeDirection.Earlier) 0.68f else 0.32f
                val strokeColor = when {
                    !enabled -> colors.text3.copy(alpha = 0.38f)
                    focused -> colors.textOnFocus
                    else -> colors.text2
                }
                val strokeWidth = 2.2.dp.toPx()
                drawLine(
                    color = strokeColor,
                    start = Offset(right, size.height * 0.12f),
                    end = Offset(left, size.height * 0.50f),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = strokeColor,
                    start = Offset(left, size.height * 0.50f),
                    end = Offset(right, size.height * 0.88f),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/**
 * Draws a 30dp-tall rounded pill button for guide toolbars. When disabled it fades to 38% alpha
 * through graphicsLayer and cannot take focus. A focus ring is drawn only while it is focused and
 * enabled. The label colour prefers selected, then emphasis, then the default.
 */
@Composable
fun ForgeGuidePill(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean = false,
    emphasis: Boolean = false,
    leading: (@Composable (Color) -> Unit)? = null,
) {
    val colors = ForgeCinematicColors
    var focused by remember { mutableStateOf(false) }
    // The same pill shape is used for every state and for the focus-ring border, so the ring
    // matches the button outline.
    val pillShape = RoundedCornerShape(ForgeCinematicShapes.pill)
    val labelColor = when {
        selected -> colors.accent
        emphasis -> colors.text1
        else -> colors.text2
    }
    Button(
        onClick = onClick,
        modifier = modifier
            .height(30.dp)
            .focusProperties { canFocus = enabled }
            .onFocusChanged { focused = it.isFocused }
            .graphicsLayer { alpha = if (enabled) 1f else 0.38f }
            .then(
                if (focused && enabled) {
                    Modifier.border(
                        width = ForgeCinematicFocus.ringWidth,
                        color = colors.focus,
                        shape = pillShape,
                    )
                } else {
                    Modifier
                },
            ),
        enabled = enabled,
        scale = ButtonDefaults.scale(1f, 1f, 1f, 1f, 1f),
        shape = ButtonDefaults.shape(
            shape = pillShape,
            focusedShape = pillShape,
            pressedShape = pillShape,
            disabledShape = pillShape,
            focusedDisabledShape = pillShape,
        ),
        colors = ButtonDefaults.colors(
            containerColor = when {
                selected -> colors.accentSoft
                emphasis -> colors.restFill
                else -> colors.restFillSubtle
            },
            contentColor = labelColor,
            focusedContainerColor = colors.focus,
            focusedContentColor = colors.textOnFocus,
            pressedContainerColor = colors.focus,
            disabledContainerColor = colors.restFillSubtle,
            disabledContentColor = colors.text3,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxHeight(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The leading slot receives the same colour as the text, so a glyph passed in switches
            // to the on-focus colour together with the label.
            val contentColor = if (focused) colors.textOnFocus else labelColor
            leading?.invoke(contentColor)
            Text(
                text = text,
                style = ForgeCinematicType.label.copy(
                    color = contentColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 15.sp,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws a 9dp two-stroke chevron whose point is at startX and mid-height. pointsLeft puts the
 * point at 20% of the width with arms at 75%, and pointing right mirrors that to 80% and 25%.
 */
@Composable
fun ForgeGuideChevron(
    tint: Color,
    pointsLeft: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(9.dp)) {
        val startX = size.width * if (pointsLeft) 0.20f else 0.80f
        val endX = size.width * if (pointsLeft) 0.75f else 0.25f
        val strokeWidth = 1.8.dp.toPx()
        drawLine(
            color = tint,
            start = Offset(endX, 0f),
            end = Offset(startX, size.height / 2f),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = tint,
            start = Offset(startX, size.height / 2f),
            end = Offset(endX, size.height),
            strokeWidth = strokeWidth,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Draws a ring with a centre dot in a 10dp square, tinted by the caller. The ring radius is
 * reduced by 0.8dp, which is more than half its 1.4dp stroke, so the stroke stays inside the
 * canvas. The dot's radius is a fifth of the smaller side.
 */
@Composable
fun ForgeGuideNowGlyph(
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.size(10.dp)) {
        drawCircle(
            color = tint,
            radius = size.minDimension / 2f - 0.8.dp.toPx(),
            style = Stroke(width = 1.4.dp.toPx()),
        )
        drawCircle(
            color = tint,
            radius = size.minDimension / 5f,
        )
    }
}

/**
 * Keeps a label inside the visible part of a cell that is partly scrolled out of the viewport. It
 * still reports the full cell width, but measures the content into the width left after the insets
 * and places it shifted right by the clamped leading inset. Example at density 2, where 40dp is
 * 80px: cell 400, raw inset 150 gives a label width of 250 placed at x=150. Raw 350 is more than
 * 400 − 80, so the label is hidden.
 */
fun Modifier.guideStickyLabel(
    insetPx: () -> Int,
    trailingInsetPx: () -> Int = { 0 },
): Modifier = layout { measurable, constraints ->
    val cellWidth = constraints.maxWidth
    val reservedPx = 40.dp.roundToPx()
    val rawInset = insetPx()
    val inset = guideStickyInset(
        rawInsetPx = rawInset,
        cellWidthPx = cellWidth,
        keepPx = reservedPx,
    )
    val labelWidth = guideLabelWidth(
        cellWidth = cellWidth,
        leading = inset,
        trailing = trailingInsetPx(),
    )
    val placeable = measurable.measure(
        constraints.copy(
            minWidth = 0,
            maxWidth = labelWidth,
        ),
    )
    // Hiding works by skipping placement rather than shrinking the layout, so the cell keeps its
    // size and height.
    layout(cellWidth, placeable.height) {
        if (!guideStickyLabelHidden(rawInset, cellWidth, reservedPx) && labelWidth > 0) {
            placeable.place(x = inset, y = 0)
        }
    }
}

/**
 * Negative insets count as zero, and the result never goes below zero. Example: cell 300 with
 * insets 120 and 200 gives 0.
 */
internal fun guideLabelWidth(cellWidth: Int, leading: Int, trailing: Int): Int =
    (cellWidth - leading.coerceAtLeast(0) - trailing.coerceAtLeast(0)).coerceAtLeast(0)

/**
 * Caps the inset so at least keepPx of the cell stays right of it. If the cell is narrower than
 * keepPx the cap is 0 and the label stays at the cell start. Example: cell 60, keep 80, raw 30
 * gives 0.
 */
internal fun guideStickyInset(rawInsetPx: Int, cellWidthPx: Int, keepPx: Int): Int =
    rawInsetPx.coerceIn(0, (cellWidthPx - keepPx).coerceAtLeast(0))

/** The start time shows only while the cell's leading edge is in view and the cell is wide enough. */
internal fun guideCellShowsTime(leading: Int, available: Int, minimum: Int): Boolean =
    leading <= 0 && available >= minimum

/**
 * True exactly when a positive raw inset passes the cap that guideStickyInset applies, meaning
 * less than keepPx of the cell is still visible. For a cell narrower than keepPx, any positive
 * inset hides the label and an inset of 0 shows it.
 */
internal fun guideStickyLabelHidden(rawInsetPx: Int, cellWidthPx: Int, keepPx: Int): Boolean =
    rawInsetPx > 0 && rawInsetPx > cellWidthPx - keepPx
