/*
 * Deletes a connection profile through the presenter, shows the screen that delete returns, then
 * refreshes the home state. The connectionOperationRunning flag is cleared even when the delete or
 * the home refresh throws.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun deleteConnectionProfile(
    presenter: ConnectionPresenter,
    screen: ConnectionScreen.ConfirmDelete,
    state: MutableState<ConnectionScreen>,
    scope: CoroutineScope,
    homeGeneration: MutableIntState,
    homeJob: MutableState<Job?>,
    homePresenter: HomePresenter,
    homeState: MutableState<HomeState>,
    connectionOperationRunning: MutableState<Boolean>,
) {
    try {
        state.value = presenter.delete(screen.profile.id)
        refreshHome(scope, homeGeneration, homeJob, homePresenter, homeState)
    } finally {
        // Runs on both success and exception, so the flag is false once this call returns or
        // throws.
        connectionOperationRunning.value = false
    }
}
