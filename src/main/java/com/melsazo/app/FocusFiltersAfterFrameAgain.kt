package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Same steps as focusFiltersAfterFrame; calling it again retries the filter focus one frame later.
 */
private suspend fun focusFiltersAfterFrameAgain(
    filterFocus: List<FocusRequester>,
    filter: MutableState<ForgeLockFilter>,
) {
    // Filterfokus wird nach dem naechsten Compose-Frame erneut gesetzt.
    withFrameNanos { }
    focusFilters(filterFocus, filter)
}
