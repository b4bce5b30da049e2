/*
 * Waits for the next Compose frame, then moves focus to the filters with the given requesters and
 * filter state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun focusFiltersAfterFrame(
    filterFocus: List<FocusRequester>,
    filter: MutableState<ForgeLockFilter>,
) {
    // Filter erst nach dem naechsten Compose-Frame fokussieren.
    withFrameNanos { }
    focusFilters(filterFocus, filter)
}
