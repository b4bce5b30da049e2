/*
 * Renders a TV form field that shows a read-only summary while browsing and swaps in a text editor
 * only after the user activates it, so D-pad movement can pass over fields without opening the
 * keyboard. Key presses, clicks, editor focus changes, keyboard visibility and back presses are
 * each turned into an intent for reduceTvSearch, and applyTransition stores the resulting session.
 * A transition that carries restoreWrapperFocus also hides the keyboard and pulls focus back to
 * the wrapper box. All per-field state is remembered by identity, so a new identity starts a fresh
 * session.
 */
package com.melsazo.app

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Height of the wrapper box in dp, shared by the browse summary and the editor, so switching modes
 * keeps the field's height.
 */
internal const val CONNECTION_FORM_FIELD_HEIGHT_DP = 48

/**
 * True only in EditingActive with the editor focused; for example, EditingPending with
 * editorFocused true gives false, so the keyboard waits until the focus handshake has finished.
 */
internal fun shouldShowTvFormFieldIme(
    mode: TvSearchMode,
    editorFocused: Boolean,
): Boolean = mode == TvSearchMode.EditingActive && editorFocused

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ForgeTvFormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    identity: String,
    tvFocusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    error: String? = null,
    supportingText: String? = null,
    placeholder: String = "Press OK to enter",
    password: Boolean = false,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    onFocused: () -> Unit = {},
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    val editorFocusRequester = remember(identity) { FocusRequester() }
    // Every change to session goes through applyTransition, so focus restoration always follows a
    // reducer result that asks for it.
    var session by remember(identity) { mutableStateOf(initialTvSearchState(identity)) }
    var wrapperFocused by remember(identity) { mutableStateOf(false) }
    var editorFocused by remember(identity) { mutableStateOf(false) }
    // Records that the keyboard was seen during this edit, so a later hidden state counts as a
    // dismissal rather than a keyboard that never opened.
    var imeWasVisibleDuringEditing by remember(identity) { mutableStateOf(false) }
    // Bumped on each restore so the effect keyed on it re-runs even when mode is already Browse.
    var wrapperRestoreGeneration by remember(identity) { mutableIntStateOf(0) }
    val mode = session.mode

    fun applyTransition(transition: TvSearchTransition) {
        session = transition.state
        if (transition.restoreWrapperFocus != null) {
            keyboardController?.hide()
            // This immediate request may miss while the editor is still composed, which is why the
            // generation bump below schedules a retry one frame later.
            tvFocusRequester.requestFocus()
            wrapperRestoreGeneration += 1
        }
    }

    fun enterEditing() {
        if (enabled) applyTransition(reduceTvSearch(session, TvSearchIntent.Activate))
    }

    // Returns false when the reducer does not consume Back, so the key handler lets the event
    // propagate; BackHandler ignores the result.
    fun exitEditing(): Boolean {
        val transition = reduceTvSearch(session, TvSearchIntent.Back)
        if (!transition.consumed) return false
        applyTransition(transition)
        return true
    }

    // Maps D-pad/enter/back keys to the search state machine; shared by the wrapper and the editor.
    fun handleKeyEvent(rawEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // All three enter-style keys map to Activate; every other key code becomes Other and is
        // judged by resolveTvSearchKey.
        val key = when (rawEvent.nativeKeyEvent.keyCode) {
            KeyEvent.KEYCODE_BACK -> TvSearchKey.Back
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            -> TvSearchKey.Activate
            else -> TvSearchKey.Other
        }
        // Actions other than down and up (such as multiple) pass through unhandled.
        val phase = when (rawEvent.nativeKeyEvent.action) {
            KeyEvent.ACTION_DOWN -> TvSearchKeyPhase.Down
            KeyEvent.ACTION_UP -> TvSearchKeyPhase.Up
            else -> return false
        }
        return when (resolveTvSearchKey(mode, key, phase)) {
            TvSearchKeyResult.Ignore -> false
            TvSearchKeyResult.Consume -> true
            // Reports the key as handled even when enabled is false, because enterEditing then
            // does nothing.
            TvSearchKeyResult.Activate -> {
                enterEditing()
                true
            }
            TvSearchKeyResult.ExitEditing -> exitEditing()
        }
    }

    // Waits a frame so the editor is attached before focusing it, then verifies focus stuck.
    LaunchedEffect(mode) {
        // The effect restarts on every mode change but acts only in EditingPending.
        if (mode != TvSearchMode.EditingPending) return@LaunchedEffect
        // The editor is composed only once mode leaves Browse, so one frame lets its
        // focusRequester attach before it is used.
        withFrameNanos {}
        // A requester that is not yet attached can throw, and that counts as a failed request
        // rather than crashing the effect.
        val focusApplied = runCatching { editorFocusRequester.requestFocus() }.getOrDefault(false)
        // A second frame lets onFocusChanged update editorFocused before it is checked; if either
        // check fails, FocusRequestFailed is sent.
        if (focusApplied) withFrameNanos {}
        if (!focusApplied || !editorFocused) {
            applyTransition(reduceTvSearch(session, TvSearchIntent.FocusRequestFailed))
        }
    }

    // Only shows the keyboard; hiding happens in applyTransition when focus returns to the
    // wrapper.
    LaunchedEffect(mode, editorFocused) {
        if (shouldShowTvFormFieldIme(mode, editorFocused)) {
            keyboardController?.show()
        }
    }

    // Read during composition so the effect below restarts each time the keyboard appears or
    // disappears.
    val imeVisible = WindowInsets.isImeVisible
    LaunchedEffect(mode, imeVisible) {
        // Trace: entering EditingActive, the keyboard appears and the flag becomes true; the user
        // hides it, imeVisible turns false, and ImeDismissed is sent once. Browse always clears
        // the flag.
        when {
            mode == TvSearchMode.Browse -> imeWasVisibleDuringEditing = false
            imeVisible -> imeWasVisibleDuringEditing = true
            imeWasVisibleDuringEditing -> {
                imeWasVisibleDuringEditing = false
                applyTransition(reduceTvSearch(session, TvSearchIntent.ImeDismissed))
            }
        }
    }

    LaunchedEffect(mode, wrapperRestoreGeneration) {
        // The generation > 0 check skips first composition, so the field never grabs focus just by
        // appearing.
        if (mode == TvSearchMode.Browse && wrapperRestoreGeneration > 0) {
            withFrameNanos {}
            tvFocusRequester.requestFocus()
        }
    }

    // Catches back presses the system dispatches outside the key handlers, in any mode other than
    // Browse.
    BackHandler(enabled = mode != TvSearchMode.Browse) { exitEditing() }

    val shape = RoundedCornerShape(ForgeTvShapes.small)
    // An error replaces the supporting text rather than showing beneath it.
    val visibleMessage = error ?: supportingText
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(CONNECTION_FORM_FIELD_HEIGHT_DP.dp)
                .focusRequester(tvFocusRequester)
                .focusProperties {
                    // Disabled fields cannot take focus, so D-pad navigation skips them.
                    canFocus = enabled
                    // While editing, up and down are cancelled so focus cannot leave the field; in
                    // Browse they jump to the given neighbours, and left and right are always
                    // cancelled.
                    up = if (mode != TvSearchMode.Browse) FocusRequester.Cancel
                    else upFocusRequester
                    down = if (mode != TvSearchMode.Browse) FocusRequester.Cancel
                    else downFocusRequester
                    left = FocusRequester.Cancel
                    right = FocusRequester.Cancel
                }
                .onFocusChanged {
                    wrapperFocused = it.isFocused
                    // onFocused runs each time the wrapper gains focus, not when the editor does.
                    if (it.isFocused) onFocused()
                }
                .semantics(mergeDescendants = false) {
                    contentDescription = label
                    role = Role.Button
                    // EditingPending also reports "Press OK to edit", since the editor is not
                    // active yet.
                    stateDescription = if (mode == TvSearchMode.EditingActive) {
                        "Editing"
                    } else {
                        "Press OK to edit"
                    }
                }
                .onPreviewKeyEvent(::handleKeyEvent)
                .clip(shape)
                .background(
                    if (wrapperFocused || mode != TvSearchMode.Browse) {
                        // The box stays highlighted while editing even though focus then sits in
                        // the inner editor.
                        ForgeTvColors.surfaceElevated
                    } else {
                        ForgeTvColors.surface
                    },
                )
                .border(
                    width = if (wrapperFocused || mode != TvSearchMode.Browse) 2.dp else 1.dp,
                    color = when {
                        // The error colour wins over the focus accent.
                        error != null -> ForgeTvColors.danger
                        wrapperFocused || mode != TvSearchMode.Browse -> ForgeTvColors.accent
                        else -> ForgeTvColors.borderStrong
                    },
                    shape = shape,
                )
                .clickable(
                    enabled = enabled,
                    role = Role.Button,
                    onClick = ::enterEditing,
                )
                .padding(horizontal = 13.dp, vertical = 5.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Only Browse shows static text; any other mode composes the editor.
            if (mode == TvSearchMode.Browse) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(label, color = ForgeTvColors.textMuted, fontSize = 9.sp, maxLines = 1)
                    Text(
                        text = when {
                            value.isEmpty() -> placeholder
                            // A fixed eight bullets, so the summary does not reveal the password's
                            // length.
                            password -> "•".repeat(8)
                            else -> value
                        },
                        color = if (value.isEmpty()) {
                            // Dimmer colour marks the placeholder apart from an entered value.
                            ForgeTvColors.textSecondary
                        } else {
                            ForgeTvColors.textPrimary
                        },
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                // Done, Go and Next keyboard actions each end editing through exitEditing.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier
                        .fillMaxSize()
                        .focusRequester(editorFocusRequester)
                        .onFocusChanged {
                            editorFocused = it.isFocused
                            when {
                                // Reads session.mode rather than the captured mode, so the check
                                // uses the state current when focus changes; gaining focus while
                                // pending confirms the edit, and losing it while active ends it.
                                it.isFocused && session.mode == TvSearchMode.EditingPending ->
                                    applyTransition(reduceTvSearch(session, TvSearchIntent.EditorFocused))
                                !it.isFocused && session.mode == TvSearchMode.EditingActive ->
                                    applyTransition(reduceTvSearch(session, TvSearchIntent.EditorFocusLost))
                            }
                        }
                        .focusProperties {
                            // All directions are cancelled so D-pad presses stay inside the editor
                            // instead of moving focus away mid-edit.
                            up = FocusRequester.Cancel
                            down = FocusRequester.Cancel
                            left = FocusRequester.Cancel
                            right = FocusRequester.Cancel
                        }
                        .onPreviewKeyEvent(::handleKeyEvent),
                    enabled = enabled,
                    textStyle = TextStyle(
                        color = ForgeTvColors.textPrimary,
                        fontSize = 13.sp,
                    ),
                    keyboardOptions = keyboardOptions,
                    keyboardActions = KeyboardActions(
                        onDone = { exitEditing() },
                        onGo = { exitEditing() },
                        onNext = { exitEditing() },
                    ),
                    singleLine = singleLine,
                    visualTransformation = if (password) {
                        // Masks characters in the editor, while the browse summary uses its fixed
                        // bullets.
                        PasswordVisualTransformation()
                    } else {
                        VisualTransformation.None
                    },
                    cursorBrush = SolidColor(ForgeTvColors.accent),
                    decorationBox = { innerTextField ->
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                        ) {
                            // The label stays above the text while editing, matching the browse
                            // layout.
                            Text(label, color = ForgeTvColors.textMuted, fontSize = 9.sp, maxLines = 1)
                            innerTextField()
                        }
                    },
                )
            }
        }
        // The message row is composed only when an error or supporting text is present.
        visibleMessage?.let { message ->
            Text(
                text = message,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = if (error != null) ForgeTvColors.danger else ForgeTvColors.textMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
