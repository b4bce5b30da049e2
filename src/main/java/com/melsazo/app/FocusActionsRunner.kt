/*
 * Parameterless wrapper that passes its coroutine scope, the shared focus-job state and the first
 * action's focus requester to focusActions, so it can serve as a plain callback.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class FocusActionsRunner(
    private val scope: CoroutineScope,
    private val focusJobDelegate: MutableState<Job?>,
    private val firstAction: FocusRequester,
) : Function0<Unit> {
    override fun invoke() {
        focusActions(scope, focusJobDelegate, firstAction)
    }
}
