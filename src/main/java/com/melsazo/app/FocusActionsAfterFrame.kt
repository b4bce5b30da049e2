package com.melsazo.app

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun focusActionsAfterFrame(
    actions: ForgeLockActions,
    saveFocus: FocusRequester,
    cancelFocus: FocusRequester,
) {
    // Fokus auf die Aktionen erst nach dem naechsten Compose-Frame setzen.
    withFrameNanos { }
    // The Boolean from focusActions is dropped; only the one-frame delay matters here.
    focusActions(actions, saveFocus, cancelFocus)
}
