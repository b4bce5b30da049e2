/*
 * Suspends on the presenter's load and stores its result, which may be null, into the observed
 * screen state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

internal suspend fun connectionScreenLoader(
    presenter: ConnectionPresenter,
    screen: MutableState<ConnectionScreen?>,
) {
    screen.value = presenter.load()
}
