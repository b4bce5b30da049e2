/*
 * Tests a saved connection by row id, publishing interim screens through the callback.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

internal suspend fun testSavedConnection(
    presenter: ConnectionPresenter,
    row: ConnectionRow,
    screenState: MutableState<ConnectionScreen>,
) {
    // The final returned screen replaces any interim screen the callback wrote.
    screenState.value =
        presenter.testSaved(row.id) { screen -> screenState.value = screen }
}
