/*
 * Implements a suspending function with a CoroutineScope receiver that loads the profile for one
 * row's id and, when found, switches the shared screen state to the presenter's edit screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import kotlinx.coroutines.CoroutineScope

private class EditConnection(
    private val presenter: ConnectionPresenter,
    private val row: ConnectionRow,
    private val screen: MutableState<ConnectionScreen?>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun CoroutineScope.invoke() {
        val p = presenter.profile(row.id)
        // A null profile leaves the current screen unchanged.
        if (p != null) screen.value = presenter.edit(p)
    }
}
