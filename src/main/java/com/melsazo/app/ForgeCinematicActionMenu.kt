/*
 * Shows a modal action menu driven by remote keys: a Dialog holds a full-screen gradient scrim and
 * a fixed-width sheet that slides in from the right, with a header above a scrollable column of
 * rows. ForgeCinematicActionMenu owns the shared state: the input state, the focused row index, a
 * transition state and a pending close lambda. Its preview key handler turns raw key events,
 * through toMenuOriginEvent and toMenuNavigationEvent, into moves, activations and closes. Every
 * close goes through closeMenu, which stores the callback and sets the transition target to false.
 * A LaunchedEffect runs the stored callback only after the exit animation is idle, so the dismiss
 * or action work happens once the sheet has left.
 */
package com.melsazo.app

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.size.Size
import java.util.Locale

/**
 * Base exit duration in milliseconds; it is passed through forgeMotionMs and then times both the
 * sheet's slide and fade out and the scrim fade-out.
 */
const val ForgeCinematicMenuExitMs = 160

/**
 * Fixed sheet width; the sheet always fills the dialog height.
 */
private val MenuSheetWidth = 340.dp
/**
 * Header artwork box size; MenuArtwork also converts these to pixels to size the image request, so
 * changing them changes the decoded size too.
 */
private val MenuArtW = 64.dp
private val MenuArtH = 96.dp

/**
 * Cinematic context menu: a right-anchored sheet over a gradient scrim, with an
 * eyebrow / title / meta header followed by a scrollable list of focusable
 * action rows.
 *
 * [focusKey] keys the menu's remembered state; a new key resets the input state,
 * the focused row and the enter animation. Focus moves to the rows only once the
 * menu is armed.
 */
@Composable
fun ForgeCinematicActionMenu(
    eyebrow: String,
    title: String,
    focusKey: Any,
    initialInputState: TvContextMenuInputState,
    onDismiss: () -> Unit,
    actions: List<ForgeCinematicMenuAction>,
    subtitle: String? = null,
    tags: List<String> = emptyList(),
    artworkUrl: String? = null,
    initialFocusIndex: Int = 0,
    artwork: (@Composable () -> Unit)? = null,
) {
    // Keyed on focusKey, so a new key restarts from initialInputState; only the key handler moves
    // it to Armed, when the center key is released.
    val inputState = remember(focusKey) {
        mutableStateOf(initialInputState)
    }
    // While not armed, the sheet root holds focus and swallows every key, so the release of the
    // key that opened the menu cannot activate a row.
    val armed = inputState.value == TvContextMenuInputState.Armed
    val modalFocus = remember { FocusRequester() }
    // One requester per action, rebuilt when the action count changes; list index equals actions
    // index, which MenuSheet relies on in actionFocus[index].
    val actionFocus = remember(actions.size) {
        List(actions.size) { FocusRequester() }
    }
    // Starts at initialFocusIndex clamped into range; after that only row focus changes update it,
    // and Up/Down step relative to it.
    val focusedIndex = remember(focusKey) {
        mutableIntStateOf(forgeCinematicMenuStartIndex(initialFocusIndex, actions.size))
    }
    // Created with currentState false and target true, so AnimatedVisibility plays the enter
    // transition on first composition; closeMenu sets the target back to false.
    val visible = remember(focusKey) {
        MutableTransitionState(false).apply { targetState = true }
    }
    // Callback to run once the exit animation finishes; a non-null value also marks a close
    // already under way, which closeMenu uses to drop further close requests.
    val pending = remember(focusKey) { mutableStateOf<(() -> Unit)?>(null) }
    // Keeps the latest onDismiss, so the close lambda and key handler, captured earlier, call the
    // current callback.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Reruns when arming or the row count changes: once armed, focus goes to the remembered row;
    // before that, to the sheet root. runCatching absorbs a failure when a requester is not yet
    // attached to a node.
    LaunchedEffect(focusKey, armed, actionFocus.size) {
        if (armed) {
            // With no actions getOrNull returns null and no row is focused.
            actionFocus.getOrNull(focusedIndex.intValue)?.let { focus ->
                runCatching { focus.requestFocus() }
            }
        } else {
            runCatching { modalFocus.requestFocus() }
        }
    }
    // Run the deferred close action once the exit animation has settled.
    LaunchedEffect(visible.currentState, visible.isIdle, pending.value) {
        // isIdle with currentState false means the exit has fully finished. pending is not reset
        // here, so after one close every later closeMenu call is ignored until focusKey changes.
        val close = pending.value
        if (close != null && visible.isIdle && !visible.currentState) {
            close()
        }
    }
    val enterMs = forgeMotionMs(240)
    val exitMs = forgeMotionMs(ForgeCinematicMenuExitMs)
    // The scrim uses the enter duration while opening and the exit duration once the target is
    // false, so it fades out in step with the sheet.
    val sheetMotionMs = if (visible.targetState) enterMs else exitMs
    val scrim by animateFloatAsState(
        targetValue = if (visible.targetState) 1f else 0f,
        animationSpec = tween(sheetMotionMs),
        label = "menu-scrim",
    )
    // Shared close path for the dialog's dismiss request and the back handler; it defers onDismiss
    // until the exit animation ends.
    val close = {
        closeMenu(visible, pending, currentOnDismiss)
    }

    // Back press and outside clicks are turned off at the dialog level so every close takes the
    // animated path; usePlatformDefaultWidth false lets the content fill the window.
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Clear the dialog window's dim; the gradient scrim below replaces it.
        val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        // SideEffect reapplies the zero dim after each successful composition of the dialog
        // content.
        SideEffect { dialogWindow?.setDimAmount(0f) }
        // Routes system back through the animated close; once armed, the preview key handler also
        // closes on KEYCODE_BACK release.
        BackHandler { close() }

        // Scrim that darkens toward the sheet on the right.
        Box(
            Modifier
                .fillMaxSize()
                .alpha(scrim)
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Black.copy(alpha = .30f),
                        0.55f to Color.Black.copy(alpha = .62f),
                        1f to Color.Black.copy(alpha = .86f),
                    ),
                ),
        )
        // Full-screen focusable root; onPreviewKeyEvent sees keys before the focused row does, so
        // all navigation is decided here instead of by default focus search.
        Box(
            Modifier
                .fillMaxSize()
                .onPreviewKeyEvent { event ->
                    if (!armed) {
                        // Until the opening center key is released, every key stays in the sheet.
                        if (event.toMenuOriginEvent() == TvContextMenuKeyEvent.CenterUp) {
                            inputState.value = TvContextMenuInputState.Armed
                        }
                        // Returning true consumes the key, including the center key-down and its
                        // repeats.
                        return@onPreviewKeyEvent true
                    }
                    val (key, phase) = event.toMenuNavigationEvent()
                    when (key) {
                        TvContextMenuNavigationKey.Back -> {
                            // Acting only on release follows the arming rule: a key-down alone
                            // never closes or activates.
                            if (phase == TvContextMenuKeyPhase.Up) {
                                closeMenu(visible, pending, currentOnDismiss)
                            }
                            true
                        }

                        TvContextMenuNavigationKey.Center -> {
                            if (phase == TvContextMenuKeyPhase.Up) {
                                // Uses the tracked focused index rather than querying the focused
                                // node; an out-of-range index does nothing.
                                actions.getOrNull(focusedIndex.intValue)?.let { activate(visible, pending, it) }
                            }
                            true
                        }

                        TvContextMenuNavigationKey.Up,
                        TvContextMenuNavigationKey.Down,
                        -> {
                            // Moves on key-down, so a held key repeats the step. At either end
                            // getOrNull returns null and focus stays; for example index 0 with Up
                            // gives getOrNull(-1), which is null. The new index is recorded by the
                            // row's onFocusChanged.
                            if (phase == TvContextMenuKeyPhase.Down) {
                                val step = if (key == TvContextMenuNavigationKey.Up) -1 else 1
                                actionFocus.getOrNull(focusedIndex.intValue + step)?.requestFocus()
                            }
                            true
                        }

                        // Consumed so that horizontal and media keys neither move focus out of the
                        // overlay nor reach the screen behind it.
                        TvContextMenuNavigationKey.Left,
                        TvContextMenuNavigationKey.Right,
                        TvContextMenuNavigationKey.PlayPause,
                        -> true

                        else -> false
                    }
                }
                .focusRequester(modalFocus)
                // The sheet root holds focus only until the menu is armed;
                // after that the rows take it.
                .focusProperties { canFocus = !armed }
                .focusable(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Enter slides in from a third of the sheet width and fades in; exit slides out by a
            // quarter of the width and fades out. Both drive visible, whose idle false state
            // releases the pending callback.
            AnimatedVisibility(
                visibleState = visible,
                enter = slideInHorizontally(
                    animationSpec = tween(enterMs, easing = ForgeCinematicMotion.easing),
                ) { it / 3 } +
                    fadeIn(animationSpec = tween(enterMs)),
                exit = slideOutHorizontally(
                    animationSpec = tween(exitMs),
                ) { it / 4 } +
                    fadeOut(animationSpec = tween(exitMs)),
            ) {
                // Rows report focus and clicks back by index; a click goes through the same
                // activate path as the center key.
                MenuSheet(
                    eyebrow = eyebrow,
                    title = title,
                    subtitle = subtitle,
                    tags = tags,
                    artworkUrl = artworkUrl,
                    artwork = artwork,
                    actions = actions,
                    armed = armed,
                    actionFocus = actionFocus,
                    onFocused = { focusedIndex.intValue = it },
                    onActivate = { index ->
                        actions.getOrNull(index)?.let { activate(visible, pending, it) }
                    },
                )
            }
        }
    }
}

/**
 * Clamps the requested start row into 0..count-1 and returns 0 when there are no actions. Example:
 * requested 7 with 3 actions gives 2; requested -1 gives 0.
 */
internal fun forgeCinematicMenuStartIndex(requested: Int, count: Int): Int =
    if (count <= 0) 0 else requested.coerceIn(0, count - 1)

/**
 * Classifies only center and enter keys by action and repeat count; the menu acts only on
 * CenterUp, and every other result leaves it unarmed.
 */
private fun androidx.compose.ui.input.key.KeyEvent.toMenuOriginEvent(): TvContextMenuKeyEvent =
    when (nativeKeyEvent.keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        -> when (nativeKeyEvent.action) {
            // repeatCount 0 marks the first down event; later downs while the key is held count as
            // repeats.
            KeyEvent.ACTION_DOWN -> if (nativeKeyEvent.repeatCount == 0) {
                TvContextMenuKeyEvent.CenterDown
            } else {
                TvContextMenuKeyEvent.CenterRepeat
            }

            KeyEvent.ACTION_UP -> TvContextMenuKeyEvent.CenterUp
            else -> TvContextMenuKeyEvent.Other
        }

        else -> TvContextMenuKeyEvent.Other
    }

/**
 * Maps a key code to a navigation key and reduces the event action to an Up or Down phase.
 */
private fun androidx.compose.ui.input.key.KeyEvent.toMenuNavigationEvent(): Pair<TvContextMenuNavigationKey, TvContextMenuKeyPhase> {
    val key = when (nativeKeyEvent.keyCode) {
        KeyEvent.KEYCODE_BACK -> TvContextMenuNavigationKey.Back
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE,
        -> TvContextMenuNavigationKey.PlayPause
        KeyEvent.KEYCODE_DPAD_UP -> TvContextMenuNavigationKey.Up
        KeyEvent.KEYCODE_DPAD_DOWN -> TvContextMenuNavigationKey.Down
        KeyEvent.KEYCODE_DPAD_LEFT -> TvContextMenuNavigationKey.Left
        KeyEvent.KEYCODE_DPAD_RIGHT -> TvContextMenuNavigationKey.Right
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        -> TvContextMenuNavigationKey.Center
        else -> TvContextMenuNavigationKey.Other
    }
    // Any action other than ACTION_UP counts as Down.
    val phase = if (nativeKeyEvent.action == KeyEvent.ACTION_UP) {
        TvContextMenuKeyPhase.Up
    } else {
        TvContextMenuKeyPhase.Down
    }
    return key to phase
}

/**
 * Starts the animated close: it stores the callback and sets the transition target to false; the
 * LaunchedEffect in ForgeCinematicActionMenu invokes the callback once the exit is idle.
 */
private fun closeMenu(
    visible: MutableTransitionState<Boolean>,
    pending: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    close: () -> Unit,
) {
    // The first pending close wins; a second back press or activation during the exit does
    // nothing.
    if (pending.value != null) return
    pending.value = close
    visible.targetState = false
}

/**
 * keepOpen actions run at once and leave the menu up; every other action becomes the deferred
 * close callback in place of onDismiss, so this path does not call onDismiss.
 */
private fun activate(
    visible: MutableTransitionState<Boolean>,
    pending: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    action: ForgeCinematicMenuAction,
) {
    if (action.keepOpen) {
        action.onClick()
        return
    }
    closeMenu(visible, pending, action.onClick)
}

@Composable
private fun MenuSheet(
    eyebrow: String,
    title: String,
    subtitle: String?,
    tags: List<String>,
    artworkUrl: String?,
    artwork: (@Composable () -> Unit)?,
    actions: List<ForgeCinematicMenuAction>,
    armed: Boolean,
    actionFocus: List<FocusRequester>,
    onFocused: (Int) -> Unit,
    onActivate: (Int) -> Unit,
) {
    val colors = ForgeCinematicColors
    // Sheet body with a left-to-right gradient; its height follows the dialog and its width is
    // MenuSheetWidth.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .width(MenuSheetWidth)
            .background(
                Brush.horizontalGradient(
                    0f to colors.surface1.copy(alpha = .90f),
                    1f to colors.bg.copy(alpha = .98f),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // A 1dp line along the sheet's left edge, drawn first so the column lies above it.
        Box(
            Modifier
                .fillMaxHeight()
                .width(1.dp)
                .background(colors.lineStrong),
        )
        // The row list's weight gives it all the height left after the header and spacer.
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header: artwork (64×96) + eyebrow / title / meta.
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A supplied artwork composable takes precedence over artworkUrl; with neither,
                // the text column starts at the left edge.
                when {
                    artwork != null -> artwork()
                    !artworkUrl.isNullOrBlank() -> MenuArtwork(artworkUrl)
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Locale.ROOT keeps uppercasing independent of the device locale.
                    Text(
                        eyebrow.uppercase(Locale.ROOT),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = ForgeCinematicType.eyebrow,
                    )
                    Text(
                        title, maxLines = 3, overflow = TextOverflow.Ellipsis,
                        style = ForgeCinematicType.headline.copy(fontSize = 24.sp, lineHeight = 26.sp),
                    )
                    // A null or blank subtitle is skipped, not drawn as an empty line.
                    subtitle?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = ForgeCinematicType.label,
                        )
                    }
                    if (tags.isNotEmpty()) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                            modifier = Modifier.padding(top = 2.dp),
                        ) {
                            // At most the first three tags are shown.
                            tags.take(3).forEach { ForgeCinematicBadge(it) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // Only this list scrolls, so a long action list never pushes the header off the sheet.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // actionFocus[index] needs actionFocus to hold at least actions.size entries; both
                // come from the same list size.
                actions.forEachIndexed { index, action ->
                    MenuRow(
                        action = action,
                        armed = armed,
                        modifier = Modifier
                            .focusRequester(actionFocus[index])
                            .onFocusChanged { state -> if (state.isFocused) onFocused(index) }
                            .focusProperties {
                                // Rows cannot take focus until the menu is armed, which leaves the
                                // sheet root as the only focus target.
                                canFocus = armed
                                // Explicit up/down targets; Cancel at either end keeps focus from
                                // leaving the list.
                                up = actionFocus.getOrNull(index - 1) ?: FocusRequester.Cancel
                                down = actionFocus.getOrNull(index + 1) ?: FocusRequester.Cancel
                                // Horizontal keys must not search the global focus tree and
                                // escape into the route behind the modal overlay.
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            },
                        onClick = { onActivate(index) },
                    )
                }
            }
        }
    }
}

@Composable
private fun MenuRow(
    action: ForgeCinematicMenuAction,
    armed: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = ForgeCinematicColors
    // Local focus flag that drives this row's colors, separate from the parent's focusedIndex.
    val focused = remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(10.dp)
    // Focus outranks selection for the foreground color; the same color tints the icon and the
    // check mark.
    val fg = when {
        focused.value -> colors.textOnFocus
        action.selected -> colors.accent
        else -> colors.text1
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(if (action.status != null) 54.dp else 48.dp)
            .onFocusChanged { focused.value = it.isFocused }
            .clip(shape)
            .background(
                if (focused.value) colors.focus
                else if (action.selected) colors.accentSoft
                else Color.Transparent,
            )
            .semantics(mergeDescendants = false) {
                // Only selected rows set the semantic selected flag.
                if (action.selected) selected = true
            }
            .clickable(
                enabled = armed,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The icon lambda receives the row's foreground color; the 20dp box keeps its space
            // even without an icon, so labels stay aligned.
            action.icon?.invoke(fg)
        }
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                action.label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = ForgeCinematicType.titleM.copy(color = fg, fontSize = 15.sp),
            )
            // Optional status line under the label; hidden when absent.
            action.status?.let {
                // On a focused row the status uses the on-focus text color at 70% alpha; otherwise
                // it keeps action.statusColor.
                Text(
                    it.uppercase(Locale.ROOT),
                    maxLines = 1,
                    style = ForgeCinematicType.tag.copy(
                        color = if (focused.value) colors.textOnFocus.copy(alpha = .7f) else action.statusColor,
                        fontSize = 10.sp,
                    ),
                )
            }
        }
        if (action.selected) {
            // Selected rows get a check mark in the label color.
            ForgeGlyphCheck(tint = fg, size = 16.dp)
        }
    }
}

@Composable
private fun MenuArtwork(url: String) {
    val context = LocalContext.current
    val density = LocalDensity.current
    // The request is rebuilt only when url changes; its size asks the loader to decode at the
    // box's pixel dimensions.
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .size(Size(with(density) { MenuArtW.roundToPx() }, with(density) { MenuArtH.roundToPx() }))
            .build()
    }
    Box(
        Modifier
            .size(MenuArtW, MenuArtH)
            .clip(RoundedCornerShape(8.dp))
            .background(ForgeCinematicColors.surface2),
        contentAlignment = Alignment.TopStart,
    ) {
        // Transparent placeholder, error and fallback painters leave the surface2 background
        // showing while the image loads or when the load fails.
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            placeholder = ColorPainter(Color.Transparent),
            error = ColorPainter(Color.Transparent),
            fallback = ColorPainter(Color.Transparent),
            contentScale = ContentScale.Crop,
        )
    }
}
