/*
 * Reloads through the same presenter.load call as the first load, so the current connection screen
 * is overwritten with whatever that call returns.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

private suspend fun reloadConnectionScreen(
    presenter: ConnectionPresenter,
    screenState: MutableState<ConnectionScreen>
) {
    screenState.value = presenter.load()
}
