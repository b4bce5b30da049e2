/*
 * Parameterless callback that moves focus to the season list. It passes its fixed season index,
 * scope, shared focus-job state, list state and focus requester to focusSeasons.
 */
package com.melsazo.app

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * seasonIndex is captured at construction, so later changes to the selection apply only once a new
 * action is built.
 */
private class SeasonListFocusAction(
    private val seasonIndex: Int,
    private val scope: CoroutineScope,
    private val focusJobDelegate: MutableState<Job?>,
    private val seasonList: LazyListState,
    private val seasonFocus: FocusRequester,
) : Function0<Unit> {
    override fun invoke() {
        focusSeasons(seasonIndex, scope, focusJobDelegate, seasonList, seasonFocus)
    }
}
