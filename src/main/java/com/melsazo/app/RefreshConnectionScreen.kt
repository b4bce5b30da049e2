/*
 * Reloads the connection screen from the presenter and publishes it, replacing whatever screen was
 * shown.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

internal suspend fun refreshConnectionScreen(
    presenter: ConnectionPresenter,
    state: MutableState<ConnectionScreen>,
) {
    state.value = presenter.load()
}
