/*
 * Submits a connection form and publishes the screen the presenter returns. When that screen is
 * the list, it resets home to Loading, starts a home refresh and makes home visible. The
 * connectionOperationRunning flag is cleared in a finally block, so it returns to false whether
 * submit succeeds, throws or is cancelled.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private suspend fun submitConnectionForm(
    presenter: ConnectionPresenter,
    form: ConnectionForm,
    screen: MutableState<ConnectionScreen>,
    homeState: MutableState<HomeState>,
    scope: CoroutineScope,
    homeGeneration: MutableIntState,
    homeJob: MutableState<Job?>,
    homePresenter: HomePresenter,
    homeVisible: MutableState<Boolean>,
    connectionOperationRunning: MutableState<Boolean>,
) {
    try {
        val nextScreen = presenter.submit(form)
        screen.value = nextScreen
        // A saved connection leads back to the list, so home is reloaded and shown.
        if (nextScreen is ConnectionScreen.List) {
            // Home is set to Loading before refreshHome is called, so the earlier home state is
            // replaced before the refresh begins.
            homeState.value = HomeState.Loading
            refreshHome(scope, homeGeneration, homeJob, homePresenter, homeState)
            homeVisible.value = true
        }
    } finally {
        connectionOperationRunning.value = false
    }
}
