/*
 * Turns D-pad center presses into click, long-click and release actions with a pure reducer, and
 * hosts a modal TV context menu whose key handling runs through two more pure functions. The menu
 * can open in a waiting state that swallows the rest of the center press that opened it. Only
 * after a key up does it arm, move focus to the first row and let the navigation resolver map keys
 * to focus moves, activation or dismissal. The Compose dialog keeps the input state and the
 * focused index, and feeds each preview key event through these reducers before normal focus
 * handling sees it. A small helper picks the favorite and watched toggle label resources for a
 * movie.
 */
package com.melsazo.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import com.melsazo.app.shared.preferences.vod.WatchedState
import android.view.KeyEvent as AndroidKeyEvent

/**
 * Inputs to reduceTvCenterPress; LongDown is a separate signal from Down, so the caller decides
 * when a press has been held long enough to count as long.
 */
internal enum class TvCenterPressEvent {
    Down,
    LongDown,
    Up,
    Cancel
}

/**
 * pressed marks a press in progress; longPressTriggered records that the long-click already fired,
 * so one hold cannot fire it twice.
 */
internal data class TvCenterPressState(
    val pressed: Boolean = false,
    val longPressTriggered: Boolean = false
)

/**
 * LongClickReleased lets callers tell the release after a long-click apart from a plain Click, so
 * that release is not also treated as a click.
 */
internal enum class TvCenterPressAction {
    None,
    Click,
    LongClick,
    LongClickReleased
}

internal data class TvCenterPressResult(
    val state: TvCenterPressState,
    val action: TvCenterPressAction
)

/**
 * Callers keep the returned state and pass it back with the next event. Example: Down, LongDown,
 * Up yields None, LongClick, LongClickReleased, while Down, Up yields None, Click.
 */
internal fun reduceTvCenterPress(
    state: TvCenterPressState,
    event: TvCenterPressEvent
): TvCenterPressResult = when (event) {
    TvCenterPressEvent.Down -> {
        TvCenterPressResult(
            state = if (state.pressed) {
                // Repeated Down events during a hold keep the current state, so auto-repeat cannot
                // reset longPressTriggered.
                state
            } else {
                // A fresh press always starts with longPressTriggered false.
                TvCenterPressState(pressed = true)
            },
            action = TvCenterPressAction.None
        )
    }

    TvCenterPressEvent.LongDown -> {
        // LongDown acts only on a held press that has not yet long-clicked; a LongDown with no
        // prior Down, or a second one, yields None.
        if (state.pressed && !state.longPressTriggered) {
            TvCenterPressResult(
                state = TvCenterPressState(pressed = true, longPressTriggered = true),
                action = TvCenterPressAction.LongClick
            )
        } else {
            TvCenterPressResult(state = state, action = TvCenterPressAction.None)
        }
    }

    /**
     * Up always returns the idle state, whatever action it reports.
     */
    TvCenterPressEvent.Up -> TvCenterPressResult(
        state = TvCenterPressState(),
        action = when {
            // An Up with no matching Down, such as the release of a press that began before this
            // state existed, produces no action.
            !state.pressed -> TvCenterPressAction.None
            state.longPressTriggered -> TvCenterPressAction.LongClickReleased
            else -> TvCenterPressAction.Click
        }
    )

    /**
     * Cancel drops the press, so neither Click nor LongClickReleased fires for it.
     */
    TvCenterPressEvent.Cancel -> TvCenterPressResult(
        state = TvCenterPressState(),
        action = TvCenterPressAction.None
    )
}

/**
 * AwaitingOriginRelease holds while the center key that opened the menu may still be down; Armed
 * means menu navigation is live.
 */
enum class TvContextMenuInputState {
    AwaitingOriginRelease,
    Armed
}

/**
 * CenterRepeat is an ACTION_DOWN with repeatCount above zero, as mapped by
 * toContextMenuOriginEvent.
 */
internal enum class TvContextMenuKeyEvent {
    CenterDown,
    CenterRepeat,
    CenterUp,
    Other
}

/**
 * consume tells the key handler whether to stop the event before focused children see it.
 */
internal data class TvContextMenuKeyResult(
    val state: TvContextMenuInputState,
    val consume: Boolean
)

/**
 * Keys as mapped from Android key codes by toContextMenuNavigationEvent; Other covers every
 * unmapped key.
 */
internal enum class TvContextMenuNavigationKey {
    Back,
    Center,
    Left,
    Right,
    Up,
    Down,
    PlayPause,
    Other
}

internal enum class TvContextMenuKeyPhase {
    Down,
    Up
}

/**
 * Focus and Activate carry an index already clamped to the row range; Consume swallows the key
 * with no effect, and Ignore lets it pass on.
 */
internal sealed interface TvContextMenuNavigationAction {
    data class Focus(val index: Int) : TvContextMenuNavigationAction
    data class Activate(val index: Int) : TvContextMenuNavigationAction
    data object Dismiss : TvContextMenuNavigationAction
    data object Consume : TvContextMenuNavigationAction
    data object Ignore : TvContextMenuNavigationAction
}

/**
 * Once Armed this reducer changes nothing and returns consume false; armed input goes through
 * resolveTvContextMenuNavigation instead.
 */
internal fun reduceTvContextMenuInput(
    state: TvContextMenuInputState,
    event: TvContextMenuKeyEvent
): TvContextMenuKeyResult = when (state) {
    TvContextMenuInputState.Armed -> {
        TvContextMenuKeyResult(state = state, consume = false)
    }

    // While waiting, the down and repeat events of the opening press are swallowed so they cannot
    // activate the first row.
    TvContextMenuInputState.AwaitingOriginRelease -> when (event) {
        TvContextMenuKeyEvent.CenterDown,
        TvContextMenuKeyEvent.CenterRepeat -> TvContextMenuKeyResult(
            state = state,
            consume = true
        )

        // Require one physical keyUp after opening before the menu is armed.
        TvContextMenuKeyEvent.CenterUp -> TvContextMenuKeyResult(
            state = TvContextMenuInputState.Armed,
            consume = true
        )

        // Non-center keys pass through unconsumed and leave the menu unarmed.
        TvContextMenuKeyEvent.Other -> TvContextMenuKeyResult(
            state = state,
            consume = false
        )
    }
}

/**
 * Focus moves fire on key down, while activation and dismissal wait for key up. Example:
 * focusedIndex 5 with actionCount 3 clamps to 2; a Down key in the Down phase gives Focus(2), and
 * an Up key gives Focus(1).
 */
internal fun resolveTvContextMenuNavigation(
    key: TvContextMenuNavigationKey,
    phase: TvContextMenuKeyPhase,
    focusedIndex: Int,
    actionCount: Int
): TvContextMenuNavigationAction {
    // With no rows only a Back release dismisses, Other passes through and all other keys are
    // swallowed; this early return also keeps coerceIn from being called with a range of 0 to -1,
    // which would throw.
    if (actionCount <= 0) {
        return when {
            key == TvContextMenuNavigationKey.Back &&
                phase == TvContextMenuKeyPhase.Up -> TvContextMenuNavigationAction.Dismiss

            key == TvContextMenuNavigationKey.Other ->
                TvContextMenuNavigationAction.Ignore

            else -> TvContextMenuNavigationAction.Consume
        }
    }

    val lastIndex = actionCount - 1
    val safeIndex = focusedIndex.coerceIn(0, lastIndex)

    return when (key) {
        // Moving up from row 0 stays on row 0 rather than wrapping.
        TvContextMenuNavigationKey.Up -> if (phase == TvContextMenuKeyPhase.Down) {
            TvContextMenuNavigationAction.Focus((safeIndex - 1).coerceAtLeast(0))
        } else {
            TvContextMenuNavigationAction.Consume
        }

        // Moving down from the last row stays on the last row.
        TvContextMenuNavigationKey.Down -> if (phase == TvContextMenuKeyPhase.Down) {
            TvContextMenuNavigationAction.Focus((safeIndex + 1).coerceAtMost(lastIndex))
        } else {
            TvContextMenuNavigationAction.Consume
        }

        TvContextMenuNavigationKey.Center -> if (phase == TvContextMenuKeyPhase.Up) {
            TvContextMenuNavigationAction.Activate(safeIndex)
        } else {
            TvContextMenuNavigationAction.Consume
        }

        TvContextMenuNavigationKey.Back -> if (phase == TvContextMenuKeyPhase.Up) {
            TvContextMenuNavigationAction.Dismiss
        } else {
            TvContextMenuNavigationAction.Consume
        }

        // Sideways and play/pause keys are swallowed so they do not reach other handlers while the
        // menu is open.
        TvContextMenuNavigationKey.Left,
        TvContextMenuNavigationKey.Right,
        TvContextMenuNavigationKey.PlayPause -> TvContextMenuNavigationAction.Consume

        TvContextMenuNavigationKey.Other -> TvContextMenuNavigationAction.Ignore
    }
}

/**
 * One menu row; icon is passed unchanged to ForgeTvButton as its leadingContent.
 */
internal data class ForgeTvContextMenuAction(
    val label: String,
    val onClick: () -> Unit,
    val icon: (@Composable () -> Unit)? = null
)

/**
 * focusKey scopes the remembered input state and focused index, so a new focusKey resets them to
 * initialInputState and row 0. Passing Armed as initialInputState skips the wait for the opening
 * key's release.
 */
@Composable
internal fun ForgeTvContextMenu(
    title: String,
    subtitle: String,
    focusKey: Any,
    initialInputState: TvContextMenuInputState,
    onDismiss: () -> Unit,
    actions: List<ForgeTvContextMenuAction>,
    subjectMaxLines: Int = 2
) {
    var inputState by remember(focusKey) { mutableStateOf(initialInputState) }
    val armed = inputState == TvContextMenuInputState.Armed
    val rootFocusRequester = remember { FocusRequester() }
    /**
     * Requesters are rebuilt when the action count changes, so every index the key handler uses
     * refers to this list.
     */
    val actionFocusRequesters = remember(actions.size) {
        List(actions.size) { FocusRequester() }
    }
    /**
     * Focused row for the resolver, kept in step both by each button's onFocusChanged and by Focus
     * actions.
     */
    var focusedActionIndex by remember(focusKey) { mutableIntStateOf(0) }

    /**
     * Re-runs when arming flips: while unarmed, focus stays on the root Box so its preview handler
     * sees the opening key's release; once armed, focus jumps to the first row.
     */
    LaunchedEffect(focusKey, armed, actionFocusRequesters.size) {
        if (armed) {
            actionFocusRequesters.firstOrNull()?.requestFocus()
        } else {
            rootFocusRequester.requestFocus()
        }
    }

    /**
     * The dialog's own back and outside-tap dismissal are off; back goes through BackHandler and
     * the key handler instead.
     */
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        BackHandler(onBack = onDismiss)

        // A preview handler on the root Box; returning true consumes the event before the focused
        // rows see it.
        val menuKeyHandler = { event: KeyEvent ->
            val keyCode = event.nativeKeyEvent.keyCode
            if (!armed) {
                // Before arming, back or escape never dismisses: its release arms the menu and
                // focuses the first row, and every phase is consumed.
                if (keyCode == AndroidKeyEvent.KEYCODE_BACK || keyCode == AndroidKeyEvent.KEYCODE_ESCAPE) {
                    when (event.nativeKeyEvent.action) {
                        AndroidKeyEvent.ACTION_DOWN -> true
                        AndroidKeyEvent.ACTION_UP -> {
                            inputState = TvContextMenuInputState.Armed
                            actionFocusRequesters.firstOrNull()?.requestFocus()
                            true
                        }

                        else -> true
                    }
                } else {
                    // Other keys before arming go through the origin reducer, where a center
                    // release arms the menu and focuses the first row.
                    val result = reduceTvContextMenuInput(
                        state = inputState,
                        event = event.toContextMenuOriginEvent()
                    )
                    inputState = result.state
                    if (result.state == TvContextMenuInputState.Armed) {
                        actionFocusRequesters.firstOrNull()?.requestFocus()
                    }
                    result.consume
                }
            } else {
                // When armed, keys are resolved against the current focused row and the row count.
                val (navigationKey, phase) = event.toContextMenuNavigationEvent()
                when (
                    val resolved = resolveTvContextMenuNavigation(
                        navigationKey,
                        phase,
                        focusedActionIndex,
                        actionFocusRequesters.size
                    )
                ) {
                    is TvContextMenuNavigationAction.Focus -> {
                        focusedActionIndex = resolved.index
                        actionFocusRequesters.getOrNull(resolved.index)?.requestFocus()
                        true
                    }

                    is TvContextMenuNavigationAction.Activate -> {
                        // Activation calls the row's onClick directly; the menu stays open unless
                        // that callback calls onDismiss.
                        actions.getOrNull(resolved.index)?.onClick?.invoke()
                        true
                    }

                    TvContextMenuNavigationAction.Dismiss -> {
                        onDismiss()
                        true
                    }

                    TvContextMenuNavigationAction.Consume -> true
                    // Returning false lets the event continue to normal focus and key handling.
                    TvContextMenuNavigationAction.Ignore -> false
                }
            }
        }

        // The full-screen scrim is the focus target while unarmed; canFocus turns off once armed,
        // so it cannot take focus back from the rows.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.62f))
                .onPreviewKeyEvent(menuKeyHandler)
                .focusRequester(rootFocusRequester)
                .focusProperties { canFocus = !armed }
                .focusable(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier
                    .widthIn(min = 300.dp, max = 380.dp)
                    .clip(RoundedCornerShape(ForgeTvShapes.large))
                    .background(ForgeTvColors.surface)
                    .border(
                        width = 1.dp,
                        color = ForgeTvColors.borderStrong,
                        shape = RoundedCornerShape(ForgeTvShapes.large)
                    )
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(text = title, style = ForgeTvTypography.eyebrow)
                Text(
                    text = subtitle,
                    color = ForgeTvColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = subjectMaxLines,
                    overflow = TextOverflow.Ellipsis
                )
                // Each row's up and down neighbours are the adjacent rows, with Cancel at both
                // ends and sideways, so focus cannot leave the list. armed is passed as primary.
                actions.forEachIndexed { index, action ->
                    ForgeTvButton(
                        text = action.label,
                        onClick = action.onClick,
                        modifier = Modifier.fillMaxWidth()
                            .focusRequester(actionFocusRequesters[index])
                            .onFocusChanged {
                                if (it.isFocused) focusedActionIndex = index
                            }
                            .focusProperties {
                                up = actionFocusRequesters.getOrNull(index - 1)
                                    ?: FocusRequester.Cancel
                                down = actionFocusRequesters.getOrNull(index + 1)
                                    ?: FocusRequester.Cancel
                                left = FocusRequester.Cancel
                                right = FocusRequester.Cancel
                            },
                        primary = armed,
                        leadingContent = action.icon
                    )
                }
            }
        }
    }
}

/**
 * Only the three center or enter key codes become center events; a down with repeatCount 0 is the
 * initial press, later downs are repeats, and any other action maps to Other.
 */
private fun KeyEvent.toContextMenuOriginEvent(): TvContextMenuKeyEvent = when {
    nativeKeyEvent.keyCode != AndroidKeyEvent.KEYCODE_DPAD_CENTER &&
        nativeKeyEvent.keyCode != AndroidKeyEvent.KEYCODE_ENTER &&
        nativeKeyEvent.keyCode != AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> TvContextMenuKeyEvent.Other
    nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN &&
        nativeKeyEvent.repeatCount == 0 -> TvContextMenuKeyEvent.CenterDown
    nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN -> TvContextMenuKeyEvent.CenterRepeat
    nativeKeyEvent.action == AndroidKeyEvent.ACTION_UP -> TvContextMenuKeyEvent.CenterUp
    else -> TvContextMenuKeyEvent.Other
}

/**
 * Any action other than ACTION_UP counts as the Down phase. Escape maps to Other here, so once
 * armed only KEYCODE_BACK dismisses through this path.
 */
private fun KeyEvent.toContextMenuNavigationEvent():
    Pair<TvContextMenuNavigationKey, TvContextMenuKeyPhase> {
    val key = when (nativeKeyEvent.keyCode) {
        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
        AndroidKeyEvent.KEYCODE_ENTER,
        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> TvContextMenuNavigationKey.Center
        AndroidKeyEvent.KEYCODE_DPAD_LEFT -> TvContextMenuNavigationKey.Left
        AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> TvContextMenuNavigationKey.Right
        AndroidKeyEvent.KEYCODE_DPAD_UP -> TvContextMenuNavigationKey.Up
        AndroidKeyEvent.KEYCODE_DPAD_DOWN -> TvContextMenuNavigationKey.Down
        AndroidKeyEvent.KEYCODE_MEDIA_PLAY,
        AndroidKeyEvent.KEYCODE_MEDIA_PAUSE,
        AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> TvContextMenuNavigationKey.PlayPause
        AndroidKeyEvent.KEYCODE_BACK -> TvContextMenuNavigationKey.Back
        else -> TvContextMenuNavigationKey.Other
    }
    val phase = if (nativeKeyEvent.action == AndroidKeyEvent.ACTION_UP) {
        TvContextMenuKeyPhase.Up
    } else {
        TvContextMenuKeyPhase.Down
    }
    return key to phase
}

/**
 * String resource ids for the favorite and watched toggle rows.
 */
internal data class MovieContextLabels(
    val favorite: Int,
    val watched: Int
)

/**
 * Each label offers the opposite of the current state: a favorite gets the remove label, and only
 * WatchedState.Watched gets mark-unwatched, while every other watched state gets mark-watched.
 */
internal fun movieContextLabels(
    isFavorite: Boolean,
    watchedState: WatchedState
): MovieContextLabels = MovieContextLabels(
    favorite = if (isFavorite) {
        R.string.cin_details_remove_favorite
    } else {
        R.string.cin_details_add_favorite
    },
    watched = if (watchedState == WatchedState.Watched) {
        R.string.cin_details_mark_unwatched
    } else {
        R.string.cin_details_mark_watched
    }
)
