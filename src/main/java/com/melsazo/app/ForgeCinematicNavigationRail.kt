/*
 * Builds a TV side navigation rail that trims its destinations for the active account and widens
 * while it holds focus. It also routes D-pad focus into the rail and back out to the content.
 * forgeRailItems filters the list, and forgeRailFocusDestination picks which row carries the
 * shared entry FocusRequester. ForgeCinematicNavigationRail lays out a logo header, a scrolling
 * list of main rows, the footer rows and an optional account row, all drawn through ForgeRailRow.
 * A single railExpanded flag, set only by the rail column's focus callback, drives the width
 * animation, the scrim, the choice of logo and whether rows show text.
 */
package com.melsazo.app

import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.melsazo.app.shared.domain.connection.ConnectionType

/** Peak alpha of the black scrim drawn over the content while the rail is expanded. */
private const val RailScrimAlpha = 0.45f
/**
 * Narrow width while collapsed: just the padding and the icon slot.
 */
private val RailCollapsedWidth = 80.dp
/**
 * Animated target while focused; RailTextMaxWidth is derived from 80% of it.
 */
private val RailExpandedWidth = 240.dp
/**
 * Row height and also the side of the square icon slot, so text always starts this far from the
 * row's start edge. RailTextMaxWidth starts from 240 × 0.80 = 192dp and subtracts these 44dp,
 * leaving 148dp before the spacing terms are taken off.
 */
private val RailItemHeight = 44.dp

/** Widest text column of an expanded row, after the row padding and the icon slot. */
private val RailTextMaxWidth = (RailExpandedWidth * 0.80f) -
    ForgeCinematicSpacing.s18 -
    RailItemHeight -
    ForgeCinematicSpacing.s6 -
    ForgeCinematicSpacing.s8 -
    ForgeCinematicSpacing.s4

/**
 * Drops the Connections entry while an account is shown, Movies and Series for M3U accounts,
 * and any repeated destination.
 */
internal fun forgeRailItems(
    items: List<ForgeRailItem>,
    accountType: ConnectionType?,
): List<ForgeRailItem> = items.filterNot { item ->
    (accountType != null && item.destination == ForgeRailDestination.Connections) ||
        (accountType == ConnectionType.M3u && (
            item.destination == ForgeRailDestination.Movies ||
                item.destination == ForgeRailDestination.Series
            ))
}.distinctBy(ForgeRailItem::destination)

/**
 * Picks the destination whose row takes the entry focus requester: the selected one if enabled,
 * else the first enabled non-footer one, else the first enabled one.
 */
internal fun forgeRailFocusDestination(
    items: List<ForgeRailItem>,
    selected: ForgeRailDestination?,
): ForgeRailDestination? = items
    .firstOrNull { it.enabled && it.destination == selected }
    ?.destination
    ?: items.firstOrNull { it.enabled && !it.destination.inFooter }?.destination
    ?: items.firstOrNull { it.enabled }?.destination

/** Width of the rail while collapsed. */
fun getRailCollapsedWidth(): Dp = RailCollapsedWidth

/**
 * Navigation rail that expands while it holds focus and dims the content behind it with a scrim.
 */
@Composable
internal fun ForgeCinematicNavigationRail(
    destinations: List<ForgeRailItem>,
    selectedDestination: ForgeRailDestination?,
    onDestinationSelected: (ForgeRailDestination) -> Unit,
    onEnterRail: () -> Unit,
    onExitToContent: () -> Boolean,
    onActiveAccount: () -> Unit,
    modifier: Modifier = Modifier,
    activeAccount: ForgeRailAccount? = null,
    entryFocusRequester: FocusRequester? = null,
    onRailFocusChanged: (Boolean) -> Unit = {},
) {
    // Changed only by the column's onFocusChanged below. It starts false, so the rail first
    // appears collapsed.
    var railExpanded by remember { mutableStateOf(false) }
    // Cached per destinations list and account type. Switching to another account of the same type
    // reuses the cached list.
    val railItems = remember(destinations, activeAccount?.type) {
        forgeRailItems(destinations, activeAccount?.type)
    }
    // Not remembered, because it depends on selectedDestination. It is null only when no enabled
    // destination exists, and then the account row takes the entry requester.
    val railFocusDestination = forgeRailFocusDestination(railItems, selectedDestination)
    // One duration feeds both tweens, so width and scrim finish together.
    val motion = forgeMotionMs(220)
    // Both animated values hang off this transition, so they start together and reverse together
    // whenever railExpanded flips, even mid-animation.
    val railTransition = updateTransition(targetState = railExpanded, label = "Rail expansion")
    // Expanding animates from 80dp to 240dp. The column follows each frame, and clipToBounds hides
    // whatever the rows draw past the current width.
    val railWidth by railTransition.animateDp(
        transitionSpec = { tween(motion, easing = ForgeCinematicMotion.easing) },
        label = "Rail width",
    ) { expanded -> if (expanded) RailExpandedWidth else RailCollapsedWidth }
    // Only the scrim reads this value; row text appears as soon as railExpanded flips. Halfway
    // through, the scrim alpha is 0.5 × 0.45 = 0.225.
    val labelReveal by railTransition.animateFloat(
        transitionSpec = { tween(motion, easing = ForgeCinematicMotion.easing) },
        label = "Rail reveal",
    ) { expanded -> if (expanded) 1f else 0f }
    // Solid background over the first 80% of the rail's current width, fading to transparent at
    // its right edge. The default gradient end follows the drawn width, so the fade moves as the
    // rail animates.
    val railBackground = remember {
        Brush.horizontalGradient(
            0.80f to ForgeCinematicColors.bg,
            1f to ForgeCinematicColors.bg.copy(alpha = 0f),
        )
    }
    // Resolved once and reused as the description for both logo variants.
    val appName = stringResource(R.string.app_name)

    // Fills the whole area the caller gives it, so the scrim drawn behind the column also darkens
    // the content beside the rail.
    Box(
        modifier = modifier
            .fillMaxSize()
            .drawBehind { drawRect(Color.Black, alpha = labelReveal * RailScrimAlpha) },
    ) {
        // Modifier order matters here. Width then clipToBounds clips the animating rail, and the
        // padding sits inside the background. The key, focus and onEnter handlers sit outside
        // focusGroup, so they see events from every row. A Right key-down is consumed only when
        // onExitToContent returns true; otherwise normal focus search moves right.
        Column(
            modifier = Modifier
                .width(railWidth)
                .fillMaxHeight()
                .clipToBounds()
                .background(railBackground)
                .padding(
                    start = ForgeCinematicSpacing.s18,
                    top = ForgeCinematicSpacing.s24,
                    end = ForgeCinematicSpacing.s18,
                    bottom = ForgeCinematicSpacing.s24,
                )
                .onPreviewKeyEvent { event ->
                    event.key == Key.DirectionRight &&
                        event.type == KeyEventType.KeyDown &&
                        onExitToContent()
                }
                .onFocusChanged { state ->
                    if (state.hasFocus != railExpanded) {
                        // The inequality check above makes these callbacks run only when focus
                        // enters or leaves the rail as a whole, not when it moves between rows.
                        railExpanded = state.hasFocus
                        // The caller is told on both entry and exit.
                        onRailFocusChanged(railExpanded)
                        // onEnterRail runs only on entry, after the flag has flipped.
                        if (railExpanded) onEnterRail()
                    }
                }
                .focusProperties {
                    // Runs when focus enters the group. Only entry while moving left is
                    // redirected; any other entry falls through to the default choice of child.
                    onEnter = {
                        if (requestedFocusDirection == FocusDirection.Left) {
                            // Lands on whichever row attached the requester: the
                            // railFocusDestination row, or the account row when that is null.
                            entryFocusRequester?.requestFocus()
                        }
                    }
                }
                .focusGroup(),
            verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s4),
        ) {
            // The header slot is fixed at 48dp, so swapping logos never shifts the rows below.
            Box(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Uses the immediate flag, not the animated width. The wide logo therefore appears
                // as expansion starts and is revealed by clipping as the rail widens.
                if (railExpanded) {
                    ForgeBrandLogo(
                        contentDescription = appName,
                        modifier = Modifier.width(164.dp).height(36.dp),
                    )
                } else {
                    // Compact mark shown while collapsed, nudged by s4 to sit over the icon
                    // column.
                    Image(
                        painter = painterResource(R.drawable.forge_brand_mark),
                        contentDescription = appName,
                        modifier = Modifier
                            .padding(start = ForgeCinematicSpacing.s4)
                            .size(36.dp),
                    )
                }
            }

            // weight(1f) gives the scrolling list all height left after the header, footer rows
            // and account row. That keeps those rows pinned below the list.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(ForgeCinematicSpacing.s4),
            ) {
                // Main rows keep railItems order. Keying by destination keeps each row's
                // remembered icon path and focus bound to its destination when the list changes.
                // Destinations are already distinct, so the keys cannot collide.
                railItems
                    .filter { !it.destination.inFooter }
                    .forEach { item ->
                        key(item.destination) {
                            ForgeRailDestinationRow(
                                item = item,
                                selectedDestination = selectedDestination,
                                expanded = railExpanded,
                                entryDestination = railFocusDestination,
                                entryFocusRequester = entryFocusRequester,
                                onDestinationSelected = onDestinationSelected,
                            )
                        }
                    }
            }

            // Footer rows sit outside the scroll container, directly under the list, in railItems
            // order.
            railItems
                .filter { it.destination.inFooter }
                .forEach { item ->
                    key(item.destination) {
                        ForgeRailDestinationRow(
                            item = item,
                            selectedDestination = selectedDestination,
                            expanded = railExpanded,
                            entryDestination = railFocusDestination,
                            entryFocusRequester = entryFocusRequester,
                            onDestinationSelected = onDestinationSelected,
                        )
                    }
                }

            // Shown last and only while an account is active. In that case forgeRailItems has
            // already removed the Connections row this one replaces.
            activeAccount?.let { account ->
                val subtitle = stringResource(
                    when (account.type) {
                        // The subtitle string resource is chosen by account type.
                        ConnectionType.Xtream -> R.string.rail_account_xtream
                        ConnectionType.M3u -> R.string.rail_account_m3u
                    },
                )
                // Initials are recomputed only when the display name changes.
                val initials = remember(account.displayName) {
                    forgeLogoInitials(account.displayName)
                }
                // Gets the entry requester only when no destination row qualifies. At most one row
                // in the rail ever holds it.
                ForgeRailRow(
                    title = account.displayName,
                    subtitle = subtitle,
                    expanded = railExpanded,
                    enabled = true,
                    // The account row stands for the Connections destination.
                    selected = selectedDestination == ForgeRailDestination.Connections,
                    onClick = onActiveAccount,
                    requester = entryFocusRequester.takeIf { railFocusDestination == null },
                    icon = {
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(ForgeCinematicColors.surface3, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = initials,
                                color = ForgeCinematicColors.text1,
                                style = ForgeCinematicType.caption,
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * Turns a ForgeRailItem into a ForgeRailRow by resolving its label, selection and entry requester.
 * The icon is drawn from a path string laid out on a 24-unit grid.
 */
@Composable
private fun ForgeRailDestinationRow(
    item: ForgeRailItem,
    selectedDestination: ForgeRailDestination?,
    expanded: Boolean,
    entryDestination: ForgeRailDestination?,
    entryFocusRequester: FocusRequester?,
    onDestinationSelected: (ForgeRailDestination) -> Unit,
) {
    val destination = item.destination
    val label = stringResource(destination.labelRes)
    // Selection compares destinations only; the enabled flag does not affect it, so a disabled row
    // can still show as selected.
    val selected = destination == selectedDestination
    ForgeRailRow(
        title = label,
        expanded = expanded,
        enabled = item.enabled,
        selected = selected,
        onClick = { onDestinationSelected(destination) },
        requester = entryFocusRequester.takeIf { destination == entryDestination },
        icon = {
            val iconPath = remember(destination) {
                // Parsed once per destination and reused across recompositions; iconPath must be
                // valid vector path data.
                PathParser().parsePathString(destination.iconPath).toPath()
            }
            val contentColor = LocalContentColor.current
            Canvas(modifier = Modifier.size(22.dp)) {
                // Maps the 24-unit icon space onto the 22dp canvas. At a density of 2.0 the canvas
                // is 44px, so the scale is 44 / 24 ≈ 1.83.
                val scaleX = size.width / 24f
                val scaleY = size.height / 24f
                // Pivoting at the origin keeps the path anchored to the top-left corner while it
                // scales.
                scale(scaleX, scaleY, pivot = Offset.Zero) {
                    // The stroke width is in path units and scales too, giving about 3.3px in the
                    // example above.
                    drawPath(
                        path = iconPath,
                        color = contentColor,
                        style = Stroke(width = 1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
            }
        },
    )
}

/**
 * Row shared by destinations and the account. It is a fixed-height TV Surface with an icon slot
 * and, while expanded, a title and optional subtitle. An outer Box also draws the selection
 * marker.
 */
@Composable
private fun ForgeRailRow(
    title: String,
    expanded: Boolean,
    enabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    requester: FocusRequester?,
    subtitle: String? = null,
    icon: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(ForgeCinematicShapes.pill)
    // The same shape is used in every state, so focus and press never change the corners.
    val itemShape = ClickableSurfaceDefaults.shape(
        shape = shape,
        focusedShape = shape,
        pressedShape = shape,
        disabledShape = shape,
        focusedDisabledShape = shape,
    )
    // The unfocused content colour marks selection (accent versus text3). Focus and press switch
    // to textOnFocus over the focus fill. The icon canvas and texts pick this up through
    // LocalContentColor.
    val colors = ClickableSurfaceDefaults.colors(
        containerColor = Color.Transparent,
        contentColor = if (selected) ForgeCinematicColors.accent else ForgeCinematicColors.text3,
        focusedContainerColor = ForgeCinematicColors.focus,
        focusedContentColor = ForgeCinematicColors.textOnFocus,
        pressedContainerColor = ForgeCinematicColors.focus,
        pressedContentColor = ForgeCinematicColors.textOnFocus,
        disabledContainerColor = Color.Transparent,
        disabledContentColor = ForgeCinematicColors.text3,
    )
    // Keeping scale at 1 stops focused rows from growing past the clipped rail width.
    val noResize = ClickableSurfaceDefaults.scale(focusedScale = 1f, pressedScale = 1f)

    // The outer Box lets the marker sit outside the Surface's start edge and centres it
    // vertically.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
        // canFocus = enabled keeps disabled rows out of D-pad traversal, and 0.38 alpha dims them.
        Surface(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(RailItemHeight)
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                .focusProperties { canFocus = enabled }
                .alpha(if (enabled) 1f else 0.38f)
                .semantics {
                    // The selected state is reported to accessibility whether the rail is expanded
                    // or not.
                    this.selected = selected
                    // Collapsed rows show only the icon, so title and subtitle become the description.
                    if (!expanded) contentDescription = listOfNotNull(title, subtitle).joinToString(", ")
                },
            enabled = enabled,
            shape = itemShape,
            colors = colors,
            scale = noResize,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(RailItemHeight),
                    contentAlignment = Alignment.Center,
                ) { icon() }
                // Text is composed only while expanded; a collapsed row is just its icon slot.
                if (expanded) {
                    Column(
                        modifier = Modifier
                            .padding(
                                start = ForgeCinematicSpacing.s6,
                                end = ForgeCinematicSpacing.s8,
                            )
                            .widthIn(max = RailTextMaxWidth),
                    ) {
                        // Read inside the Surface, so it follows the focused and pressed content
                        // colours.
                        val contentColor = LocalContentColor.current
                        Text(
                            text = title,
                            color = contentColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = ForgeCinematicType.titleM,
                        )
                        // Only the account row passes a subtitle.
                        subtitle?.let {
                            Text(
                                text = it,
                                color = contentColor,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = ForgeCinematicType.caption,
                            )
                        }
                    }
                }
            }
        }
        // Accent marker just outside the leading edge of the selected row.
        if (selected) {
            // Shifted left by s8 plus the ring width, into the rail's start padding. It is one
            // ring-width wide and s16 tall.
            Box(
                modifier = Modifier
                    .offset(x = -ForgeCinematicSpacing.s8 - ForgeCinematicFocus.ringWidth)
                    .width(ForgeCinematicFocus.ringWidth)
                    .height(ForgeCinematicSpacing.s16)
                    .background(ForgeCinematicColors.accent, shape),
            )
        }
    }
}
