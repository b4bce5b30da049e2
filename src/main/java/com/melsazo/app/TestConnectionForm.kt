/*
 * Tests an unsaved form, letting the presenter publish interim screens through a callback.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen

internal suspend fun testConnectionForm(
    presenter: ConnectionPresenter,
    form: ConnectionForm,
    screenState: MutableState<ConnectionScreen>,
) {
    // The returned screen is written last and overrides any screen the callback set.
    screenState.value =
        presenter.testForm(form) { form ->
            screenState.value = form
        }
}
