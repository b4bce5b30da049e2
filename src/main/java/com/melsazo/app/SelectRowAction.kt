/*
 * A no-argument callback that stores this row's id as the focused id in state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

private class SelectRowAction(
    private val focusedId: MutableState<String>,
    private val row: ForgeLockRow,
) : () -> Unit {
    override fun invoke() {
        // Zeile als fokussiert merken.
        focusedId.value = row.id
    }
}
