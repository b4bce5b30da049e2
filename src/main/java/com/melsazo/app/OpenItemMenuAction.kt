/*
 * Passes the row with feedback, unavailableText and callbacks to open, but only when no reorder
 * session is active, so invoking it during a move does nothing.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

private class OpenItemMenuAction(
    private val row: ForgeCollectionItemRow,
    private val moveSession: MutableState<ForgeReorderSession<String>?>,
    private val feedback: ForgeCollectionFeedback,
    private val unavailableText: String,
    private val callbacks: ForgeCollectionItemCallbacks
) : () -> Unit {
    override fun invoke() {
        if (moveSession.value == null) {
            open(feedback, unavailableText, callbacks, row)
        }
    }
}
