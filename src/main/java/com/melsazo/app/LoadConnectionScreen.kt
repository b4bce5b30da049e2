/*
 * Suspends on the presenter's load, then puts the returned connection screen into the shared
 * Compose state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

internal suspend fun loadConnectionScreen(
    presenter: ConnectionPresenter,
    screenState: MutableState<ConnectionScreen>,
) {
    screenState.value = presenter.load()
}
