/*
 * A callback that stores its id as the currently focused id in shared mutable state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

private class FocusedIdSetter(
    private val id: String,
    private val focusedIdDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        focusedIdDelegate.value = id
    }
}
