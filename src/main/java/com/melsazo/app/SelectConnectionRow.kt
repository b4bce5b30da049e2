/*
 * Runs one connection-row selection as a suspending step and keeps the connection screen, both
 * home states and home visibility in line with its result. The connectionOperationRunning flag is
 * cleared in a finally block, so it drops even if select throws or the coroutine is cancelled.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionRow
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Selects the row's connection; when the list screen comes back, home is reloaded and shown.
private suspend fun selectConnectionRow(
    presenter: ConnectionPresenter,
    row: ConnectionRow,
    screen: MutableState<ConnectionScreen>,
    projectedHomeState: MutableState<HomeState>,
    rawHomeState: MutableState<HomeState>,
    scope: CoroutineScope,
    homeGeneration: MutableIntState,
    homeJob: MutableState<Job?>,
    homePresenter: HomePresenter,
    homeVisible: MutableState<Boolean>,
    connectionOperationRunning: MutableState<Boolean>,
) {
    try {
        // If select throws, the screen keeps its previous value and only the running flag changes.
        val next = presenter.select(row.id)
        screen.value = next
        if (next is ConnectionScreen.List) {
            // Both the projected and raw home states are set to Loading before the refresh starts,
            // so neither keeps showing the previous home data.
            projectedHomeState.value = HomeState.Loading
            rawHomeState.value = HomeState.Loading
            refreshHome(
                scope,
                homeGeneration,
                homeJob,
                homePresenter,
                rawHomeState,
            )
            homeVisible.value = true
        }
    } finally {
        connectionOperationRunning.value = false
    }
}
