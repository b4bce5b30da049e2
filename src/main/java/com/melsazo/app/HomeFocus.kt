/*
 * Moves focus to a home screen action once loading ends and no flow is open.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusFirstAction(
    state: ForgeParentalHomeState,
    actions: List<ForgeParentalHomeAction>,
    flow: MutableState<ForgeParentalFlowKind?>,
    lastAction: MutableState<ForgeParentalHomeAction?>,
    requesters: Map<ForgeParentalHomeAction, FocusRequester>,
) {
    if (state == ForgeParentalHomeState.Loading || flow.value != null) return
    // Wait one frame so the focus requesters are attached before requesting focus.
    withFrameNanos { }
    // Prefers the last used action if it is still listed, otherwise the first one; with actions
    // [A, B] and last action C, focus goes to A, and with no actions nothing is focused.
    val action = lastAction.value?.takeIf(actions::contains) ?: actions.firstOrNull() ?: return
    // runCatching absorbs the exception getValue throws for an action without a requester, and any
    // failure of the focus request.
    runCatching { requesters.getValue(action).requestFocus() }
}
