/*
 * Implements a TV search field that acts as a focusable button in browse mode and swaps in a text
 * editor once it is activated. Key presses, focus callbacks, IME visibility and Back become
 * intents. reduceTvSearch maps each intent and the current mode to a transition, and
 * applyTransition stores the new state and, when the transition exits editing, hides the keyboard
 * and pulls focus back to the wrapper. Entering editing takes two steps: Activate moves to
 * EditingPending, a launched effect then focuses the editor, and only the editor's focus callback
 * promotes the state to EditingActive. All per-field state is remembered under identity, so a new
 * identity starts over.
 */
package com.melsazo.app

import android.view.KeyEvent as AndroidKeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Only identity is supplied; the identity held in the state is what an exit later hands back as
 * restoreWrapperFocus.
 */
internal fun initialTvSearchState(identity: String): TvSearchState = TvSearchState(identity)

/** Pure mode transitions for the search field. */
internal fun reduceTvSearch(state: TvSearchState, intent: TvSearchIntent): TvSearchTransition {
    // Leaves the state untouched and reports the intent as not consumed, which exitEditing reads
    // as nothing to exit and answers with false.
    fun stay() =
        TvSearchTransition(state, consumed = false, restoreWrapperFocus = null)

    // Every way out of editing passes through here: the mode drops to Browse and
    // restoreWrapperFocus carries the identity, which makes applyTransition hide the keyboard and
    // refocus the wrapper.
    fun exit() =
        TvSearchTransition(
            state.copy(mode = TvSearchMode.Browse),
            consumed = true,
            restoreWrapperFocus = state.identity,
        )

    // Example: Browse with Activate gives EditingPending, EditingPending with EditorFocused gives
    // EditingActive, and EditingActive with Back gives Browse plus a focus restore; any intent
    // that does not apply to the current mode falls to stay().
    return when (intent) {
        // A repeated activation while already editing reduces to stay(), so the mode does not
        // change and the focus handshake effect is not restarted.
        TvSearchIntent.Activate -> when (state.mode) {
            TvSearchMode.Browse -> TvSearchTransition(
                state.copy(mode = TvSearchMode.EditingPending),
                consumed = true,
                true,
                restoreWrapperFocus = null,
            )
            TvSearchMode.EditingPending, TvSearchMode.EditingActive -> stay()
        }
        // Only the pending state advances on editor focus; a focus report in Browse, or a repeat
        // in EditingActive, changes nothing.
        TvSearchIntent.EditorFocused -> when (state.mode) {
            TvSearchMode.EditingPending -> TvSearchTransition(
                state.copy(mode = TvSearchMode.EditingActive),
                consumed = true,
                restoreWrapperFocus = null,
            )
            TvSearchMode.Browse, TvSearchMode.EditingActive -> stay()
        }
        // Losing editor focus, failing to obtain it and the IME closing all leave editing exactly
        // as Back does.
        TvSearchIntent.EditorFocusLost, TvSearchIntent.FocusRequestFailed, TvSearchIntent.ImeDismissed ->
            when (state.mode) {
                TvSearchMode.EditingPending, TvSearchMode.EditingActive -> exit()
                TvSearchMode.Browse -> stay()
            }
        TvSearchIntent.Back -> when (state.mode) {
            TvSearchMode.EditingPending, TvSearchMode.EditingActive -> exit()
            TvSearchMode.Browse -> stay()
        }
    }
}

/**
 * Maps the mode, the key and the key edge to an action without touching state; handleKeyEvent
 * carries the action out.
 */
internal fun resolveTvSearchKey(
    mode: TvSearchMode,
    key: TvSearchKey,
    phase: TvSearchKeyPhase,
): TvSearchKeyResult = when {
    // Both edges of a handled key are consumed; the action fires on key up.
    mode == TvSearchMode.Browse && key == TvSearchKey.Activate ->
        if (phase == TvSearchKeyPhase.Up) TvSearchKeyResult.Activate
        else TvSearchKeyResult.Consume
    // Example: in EditingActive, Back down yields Consume and Back up yields ExitEditing, so the
    // down edge goes no further and the exit fires once.
    mode != TvSearchMode.Browse && key == TvSearchKey.Back ->
        if (phase == TvSearchKeyPhase.Up) TvSearchKeyResult.ExitEditing
        else TvSearchKeyResult.Consume
    else -> TvSearchKeyResult.Ignore
}

/**
 * Callers supply tvFocusRequester for the wrapper, neighbour requesters that apply only in Browse,
 * onFocused, which fires whenever the wrapper gains focus, and onMoveDown, which fires for every
 * initial D-pad down press in any mode.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ForgeTvSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    identity: String,
    tvFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    leftFocusRequester: FocusRequester = FocusRequester.Default,
    rightFocusRequester: FocusRequester = FocusRequester.Default,
    onFocused: () -> Unit,
    onMoveDown: () -> Unit,
    modifier: Modifier = Modifier,
    cinematic: Boolean = false,
    leadingIcon: (@Composable () -> Unit)? = null,
) {
    val softwareKeyboardController = LocalSoftwareKeyboardController.current
    // The editor has its own requester, separate from the caller's wrapper requester, so focus can
    // be moved between the two.
    val editTextFocusRequester = remember(identity) { FocusRequester() }
    // Holds the reducer state; it is only written through applyTransition with results from
    // reduceTvSearch.
    val fieldState = remember(identity) { mutableStateOf(initialTvSearchState(identity)) }
    // wrapperHasFocus drives the highlight, and editorHasFocus lets the mode effect confirm that
    // the editor really took focus; the onFocusChanged callbacks below set both.
    val wrapperHasFocus = remember(identity) { mutableStateOf(false) }
    val editorHasFocus = remember(identity) { mutableStateOf(false) }
    // Bumped on every exit that restores focus; starting at 0 keeps the deferred restore effect
    // from grabbing focus on first composition.
    val restoreWrapperFocusGeneration = remember(identity) { mutableStateOf(0) }
    // Records that the IME was seen open during the current edit, so a hidden IME only counts as
    // dismissed after it was actually shown.
    val imeWasVisibleDuringEdit = remember(identity) { mutableStateOf(false) }
    val mode = fieldState.value.mode
    // Read during composition, so the IME effect below relaunches whenever keyboard visibility
    // flips.
    val imeVisible = WindowInsets.isImeVisible

    // Relaunched on every mode change, so leaving EditingPending cancels a handshake still waiting
    // at a frame.
    LaunchedEffect(mode) {
        focusDebug(identity, "mode=$mode")
        if (mode == TvSearchMode.EditingPending) {
            // Let the editor attach for a frame before moving focus to it.
            withFrameNanos {}
            // requestFocus can throw when its requester is not attached to a node yet, so a throw
            // counts the same as a refused request.
            val accepted = runCatching { editTextFocusRequester.requestFocus() }.getOrDefault(false)
            focusDebug(identity, "editor focus requested accepted=$accepted")
            if (accepted) {
                // Give onFocusChanged a frame to report the editor focus.
                withFrameNanos {}
            }
            // Relies on the flag set by the editor's onFocusChanged rather than the request's
            // return value alone; if either check fails, FocusRequestFailed exits editing and
            // restores wrapper focus.
            if (!accepted || !editorHasFocus.value) {
                focusDebug(identity, "editor focus confirmation failed")
                applyTransition(
                    reduceTvSearch(fieldState.value, TvSearchIntent.FocusRequestFailed),
                    fieldState,
                    softwareKeyboardController,
                    tvFocusRequester,
                    identity,
                    restoreWrapperFocusGeneration,
                )
            }
        }
    }
    // The keyboard is shown only when the mode is EditingActive and the editor reports focus at
    // the same time, so it never opens for an editor that lacks focus.
    LaunchedEffect(mode, editorHasFocus.value) {
        if (mode == TvSearchMode.EditingActive && editorHasFocus.value) {
            focusDebug(identity, "IME show requested")
            softwareKeyboardController?.show()
        }
    }
    // Example: entering editing with the IME hidden leaves the flag false; the IME opening sets it
    // to true; the IME closing while still editing clears it and sends ImeDismissed. Returning to
    // Browse resets the flag for the next edit.
    LaunchedEffect(mode, imeVisible) {
        if (mode == TvSearchMode.Browse) {
            imeWasVisibleDuringEdit.value = false
        } else if (imeVisible) {
            imeWasVisibleDuringEdit.value = true
        } else if (imeWasVisibleDuringEdit.value) {
            imeWasVisibleDuringEdit.value = false
            focusDebug(identity, "IME dismissed; leaving edit mode")
            applyTransition(
                reduceTvSearch(fieldState.value, TvSearchIntent.ImeDismissed),
                fieldState,
                softwareKeyboardController,
                tvFocusRequester,
                identity,
                restoreWrapperFocusGeneration,
            )
        }
    }
    // applyTransition requests wrapper focus synchronously while the editor is still in the tree;
    // because this effect is keyed on the generation, it repeats that request once per exit after
    // a frame has passed.
    LaunchedEffect(mode, restoreWrapperFocusGeneration.value) {
        if (mode == TvSearchMode.Browse && restoreWrapperFocusGeneration.value > 0) {
            // Retry the wrapper focus one frame later.
            withFrameNanos {}
            focusDebug(
                identity,
                "deferred wrapper focus restore accepted=${tvFocusRequester.requestFocus()}",
            )
        }
    }
    // System Back is intercepted only while editing, and in Browse it passes on to other handlers;
    // the Boolean from exitEditing is not used here.
    BackHandler(enabled = mode != TvSearchMode.Browse) {
        exitEditing(
            fieldState,
            softwareKeyboardController,
            tvFocusRequester,
            identity,
            restoreWrapperFocusGeneration,
        )
    }

    Box(
        modifier = modifier
            .focusRequester(tvFocusRequester)
            .focusProperties {
                canFocus = true
                // Block focus moves out of the field while editing.
                up = if (mode != TvSearchMode.Browse) FocusRequester.Cancel else upFocusRequester
                // Down stays Default in Browse, but the preview handler below consumes initial
                // Down presses and calls onMoveDown, so downward movement is left to the caller.
                down = if (mode == TvSearchMode.Browse) FocusRequester.Default else FocusRequester.Cancel
                left = if (mode != TvSearchMode.Browse) FocusRequester.Cancel else leftFocusRequester
                right = if (mode != TvSearchMode.Browse) FocusRequester.Cancel else rightFocusRequester
            }
            .onFocusChanged { state ->
                wrapperHasFocus.value = state.isFocused
                focusDebug(identity, "browse focused=${state.isFocused}")
                // onFocused runs on every gain of wrapper focus, including the restore after
                // editing ends.
                if (state.isFocused) onFocused()
            }
            .semantics(mergeDescendants = false) {
                contentDescription = label
                role = Role.Button
                // EditingPending is also described as Press OK to edit, because only EditingActive
                // counts as editing here.
                stateDescription = if (mode == TvSearchMode.EditingActive) "Editing" else "Press OK to edit"
            }
            .onPreviewKeyEvent { event ->
                when {
                    // Parent preview handlers run before the editor's. An initial Down therefore
                    // goes to onMoveDown in every mode and never reaches the editor; auto-repeats are
                    // not taken here.
                    isInitialTvKey(event, AndroidKeyEvent.KEYCODE_DPAD_DOWN) -> {
                        onMoveDown()
                        true
                    }
                    // In Browse, OK or Enter starts editing on the initial down edge; repeats are
                    // ignored, and NUMPAD_ENTER is matched only by handleKeyEvent.
                    mode == TvSearchMode.Browse &&
                        (isInitialTvKey(event, AndroidKeyEvent.KEYCODE_DPAD_CENTER) ||
                            isInitialTvKey(event, AndroidKeyEvent.KEYCODE_ENTER)) -> {
                        enterEditing(
                            fieldState,
                            softwareKeyboardController,
                            tvFocusRequester,
                            identity,
                            restoreWrapperFocusGeneration,
                        )
                        true
                    }
                    else -> false
                }
            }
            .background(
                if (cinematic) ForgeCinematicColors.restFill else ForgeTvColors.surface,
                RoundedCornerShape(if (cinematic) ForgeCinematicShapes.pill else ForgeTvShapes.small),
            )
            .border(
                if (cinematic) if (wrapperHasFocus.value || mode == TvSearchMode.EditingActive) ForgeCinematicFocus.ringWidth else 1.dp else if (wrapperHasFocus.value || mode == TvSearchMode.EditingActive) 2.dp else 1.dp,
                if (cinematic && (wrapperHasFocus.value || mode == TvSearchMode.EditingActive)) ForgeCinematicColors.focus else if (cinematic) ForgeCinematicColors.restBorder else if (wrapperHasFocus.value || mode == TvSearchMode.EditingActive) ForgeTvColors.accent else ForgeTvColors.border,
                RoundedCornerShape(if (cinematic) ForgeCinematicShapes.pill else ForgeTvShapes.small),
            )
            .clickable(
                enabled = true,
                onClick = {
                    if (mode == TvSearchMode.Browse) enterEditing(
                        fieldState,
                        softwareKeyboardController,
                        tvFocusRequester,
                        identity,
                        restoreWrapperFocusGeneration,
                    )
                },
                role = Role.Button,
            )
            .height(38.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The icon sits at an 11dp inset. When an icon is present, text in both modes starts at
        // 32dp to clear it; otherwise it starts at 11dp.
        if (leadingIcon != null) {
            Box(
                modifier = Modifier.padding(start = 11.dp),
                contentAlignment = Alignment.TopStart,
            ) { leadingIcon() }
        }
        // The editor exists only outside Browse: switching to EditingPending composes it so the
        // mode effect can focus it, and returning to Browse removes it.
        if (mode != TvSearchMode.Browse) {
            val editFieldStart = if (leadingIcon != null) 32.dp else 11.dp
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(editTextFocusRequester)
                    .onFocusChanged { state ->
                        editorHasFocus.value = state.isFocused
                        focusDebug(identity, "editor focused=${state.isFocused}")
                        val intent = when {
                            // Reads fieldState.value rather than the composed mode, because focus
                            // callbacks can fire before recomposition; once an exit has already
                            // stored Browse, the editor's loss of focus maps to no intent.
                            state.isFocused && fieldState.value.mode == TvSearchMode.EditingPending ->
                                TvSearchIntent.EditorFocused
                            !state.isFocused && fieldState.value.mode == TvSearchMode.EditingActive ->
                                TvSearchIntent.EditorFocusLost
                            else -> null
                        }
                        if (intent != null) {
                            applyTransition(
                                reduceTvSearch(fieldState.value, intent),
                                fieldState,
                                softwareKeyboardController,
                                tvFocusRequester,
                                identity,
                                restoreWrapperFocusGeneration,
                            )
                        }
                    }
                    .focusProperties {
                        // Keep D-pad focus inside the editor.
                        up = FocusRequester.Cancel
                        down = FocusRequester.Cancel
                        left = FocusRequester.Cancel
                        right = FocusRequester.Cancel
                    }
                    .onPreviewKeyEvent { event ->
                        handleKeyEvent(
                            mode,
                            fieldState,
                            softwareKeyboardController,
                            tvFocusRequester,
                            identity,
                            restoreWrapperFocusGeneration,
                            event.nativeKeyEvent,
                        )
                    }
                    .padding(start = editFieldStart, top = 8.dp, end = 11.dp, bottom = 8.dp),
                textStyle = TextStyle(if (cinematic) ForgeCinematicColors.text1 else ForgeTvColors.textPrimary, fontSize = 13.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    exitEditing(
                        fieldState,
                        softwareKeyboardController,
                        tvFocusRequester,
                        identity,
                        restoreWrapperFocusGeneration,
                    )
                }),
                singleLine = true,
                cursorBrush = SolidColor(if (cinematic) ForgeCinematicColors.accent else ForgeTvColors.accent),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        // The label serves as a placeholder only while the value is empty, drawn
                        // beneath the inner text field.
                        if (value.isEmpty()) Text(label, color = if (cinematic) ForgeCinematicColors.text3 else ForgeTvColors.textMuted, fontSize = 12.sp)
                        inner()
                    }
                },
            )
        } else Text(
            text = if (value.isEmpty()) label else value,
            modifier = Modifier.padding(start = if (leadingIcon != null) 32.dp else 11.dp, end = 11.dp),
            color = if (cinematic) if (value.isEmpty()) ForgeCinematicColors.text3 else ForgeCinematicColors.text1 else if (value.isEmpty()) ForgeTvColors.textMuted else ForgeTvColors.textPrimary,
            fontSize = if (value.isEmpty()) 12.sp else 13.sp,
            maxLines = 1,
        )
    }
}

/**
 * Stores the new state before any focus move, so callbacks set off by the focus request see the
 * updated mode. For a restoring transition it hides the keyboard, asks for wrapper focus at once
 * and bumps the generation so the deferred effect retries a frame later.
 */
private fun applyTransition(
    transition: TvSearchTransition,
    fieldState: MutableState<TvSearchState>,
    softwareKeyboardController: SoftwareKeyboardController?,
    tvFocusRequester: FocusRequester,
    identity: String,
    restoreWrapperFocusGeneration: MutableState<Int>,
) {
    fieldState.value = transition.state
    transition.restoreWrapperFocus?.let {
        softwareKeyboardController?.hide()
        focusDebug(identity, "wrapper focus restore requested accepted=${tvFocusRequester.requestFocus()}")
        restoreWrapperFocusGeneration.value += 1
    }
}

/**
 * Entering editing is always the Activate intent applied to the current state; outside Browse that
 * reduces to stay(), so nothing changes.
 */
private fun enterEditing(
    fieldState: MutableState<TvSearchState>,
    softwareKeyboardController: SoftwareKeyboardController?,
    tvFocusRequester: FocusRequester,
    identity: String,
    restoreWrapperFocusGeneration: MutableState<Int>,
) = applyTransition(
    reduceTvSearch(fieldState.value, TvSearchIntent.Activate),
    fieldState,
    softwareKeyboardController,
    tvFocusRequester,
    identity,
    restoreWrapperFocusGeneration,
)

/**
 * Exiting goes through the Back intent; when the field is already in Browse it returns false with
 * no side effects, which lets key handlers pass the event on.
 */
private fun exitEditing(
    fieldState: MutableState<TvSearchState>,
    softwareKeyboardController: SoftwareKeyboardController?,
    tvFocusRequester: FocusRequester,
    identity: String,
    restoreWrapperFocusGeneration: MutableState<Int>,
): Boolean {
    val transition = reduceTvSearch(fieldState.value, TvSearchIntent.Back)
    if (!transition.consumed) return false
    applyTransition(
        transition,
        fieldState,
        softwareKeyboardController,
        tvFocusRequester,
        identity,
        restoreWrapperFocusGeneration,
    )
    return true
}

private fun handleKeyEvent(
    mode: TvSearchMode,
    fieldState: MutableState<TvSearchState>,
    softwareKeyboardController: SoftwareKeyboardController?,
    tvFocusRequester: FocusRequester,
    identity: String,
    restoreWrapperFocusGeneration: MutableState<Int>,
    event: android.view.KeyEvent,
): Boolean {
    // OK, Enter and numeric-pad Enter all count as Activate; every other key code becomes Other,
    // which resolves to Ignore.
    val key = when (event.keyCode) {
        AndroidKeyEvent.KEYCODE_DPAD_CENTER,
        AndroidKeyEvent.KEYCODE_ENTER,
        AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> TvSearchKey.Activate
        AndroidKeyEvent.KEYCODE_BACK -> TvSearchKey.Back
        else -> TvSearchKey.Other
    }
    // Only down and up edges are classified; any other action is reported as not handled.
    val phase = when (event.action) {
        AndroidKeyEvent.ACTION_DOWN -> TvSearchKeyPhase.Down
        AndroidKeyEvent.ACTION_UP -> TvSearchKeyPhase.Up
        else -> return false
    }
    return when (resolveTvSearchKey(mode, key, phase)) {
        TvSearchKeyResult.Ignore -> false
        TvSearchKeyResult.Consume -> true
        TvSearchKeyResult.Activate -> {
            enterEditing(fieldState, softwareKeyboardController, tvFocusRequester, identity, restoreWrapperFocusGeneration)
            true
        }
        // The result is exitEditing's Boolean, which is false if fieldState has meanwhile returned
        // to Browse, since mode here is the value captured at composition.
        TvSearchKeyResult.ExitEditing -> exitEditing(
            fieldState,
            softwareKeyboardController,
            tvFocusRequester,
            identity,
            restoreWrapperFocusGeneration,
        )
    }
}

/**
 * True only for the first down edge of the given key; up edges and auto-repeats with a repeatCount
 * above 0 are rejected.
 */
private fun isInitialTvKey(event: androidx.compose.ui.input.key.KeyEvent, keyCode: Int) =
    event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN && event.nativeKeyEvent.keyCode == keyCode && event.nativeKeyEvent.repeatCount == 0

private fun focusDebug(identity: String, message: String) {
}
