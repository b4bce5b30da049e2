/*
 * Opens the editor for a list row's saved profile.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

internal suspend fun openEditorForRow(
    presenter: ConnectionPresenter,
    row: ConnectionRow,
    screenState: MutableState<ConnectionScreen>,
) {
    // If profile returns null for the row's id, the screen state is left unchanged.
    presenter.profile(row.id)?.let { profile ->
        screenState.value = presenter.edit(profile)
    }
}
