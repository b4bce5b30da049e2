/*
 * Reloads the connection screen from the presenter, replacing whatever the shared Compose state
 * currently shows.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

internal suspend fun reloadConnectionScreen(
    presenter: ConnectionPresenter,
    screenState: MutableState<ConnectionScreen>,
) {
    screenState.value = presenter.load()
}
