/*
 * Callback that, given a connection id, first sets addFocus to false and then stores that id in
 * focusId.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.domain.connection.ConnectionId

private class RestoreConnectionFocus(
    private val addFocus: MutableState<Boolean>,
    private val focusId: MutableState<ConnectionId?>,
) : (ConnectionId) -> Unit {
    override fun invoke(id: ConnectionId) {
        addFocus.value = false
        focusId.value = id
    }
}
