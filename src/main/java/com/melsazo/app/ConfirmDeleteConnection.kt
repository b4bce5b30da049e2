/*
 * Carries out a confirmed connection deletion: the presenter deletes the chosen profile by its id,
 * and the screen it returns replaces the connection state. The home data is then refreshed through
 * the shared generation counter, job slot and raw home state.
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

private suspend fun confirmDeleteConnection(
    presenter: ConnectionPresenter,
    screen: ConnectionScreen.ConfirmDelete,
    screenState: MutableState<ConnectionScreen>,
    scope: CoroutineScope,
    homeGeneration: MutableIntState,
    homeJob: MutableState<Job?>,
    homePresenter: HomePresenter,
    rawHomeState: MutableState<HomeState?>,
    connectionOperationRunning: MutableState<Boolean>,
) {
    try {
        screenState.value = presenter.delete(screen.profile.id)
        // Runs only after delete returns; if delete throws, the screen state and home data are
        // left as they were and the exception propagates.
        refreshHome(scope, homeGeneration, homeJob, homePresenter, rawHomeState)
    } finally {
        // The operation flag is cleared whether the delete succeeded or failed.
        connectionOperationRunning.value = false
    }
}
