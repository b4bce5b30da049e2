/*
 * A suspending function with a CoroutineScope receiver that selects one connection row through the
 * presenter and publishes the resulting screen. When that screen is the connection list, it also
 * resets, refreshes and shows the home view. A try/finally ties this work to clearing the shared
 * operation-running flag.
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

private class SelectConnection(
    private val presenter: ConnectionPresenter,
    private val row: ConnectionRow,
    private val screen: MutableState<ConnectionScreen?>,
    private val homeState: MutableState<HomeState>,
    private val scope: CoroutineScope,
    private val homeGeneration: MutableIntState,
    private val homeJob: MutableState<Job?>,
    private val homePresenter: HomePresenter,
    private val homeVisible: MutableState<Boolean>,
    private val connectionOperationRunning: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun CoroutineScope.invoke() {
        try {
            val s = presenter.select(row.id)
            screen.value = s
            // Only a List result triggers the home refresh; any other screen is just published.
            if (s is ConnectionScreen.List) {
                // Home is marked Loading before the refresh starts and before it becomes visible.
                homeState.value = HomeState.Loading
                // The captured scope is passed here, not the receiver of invoke.
                refreshHome(scope, homeGeneration, homeJob, homePresenter, homeState)
                homeVisible.value = true
            }
        } finally {
            // The operation flag is cleared even when selection fails
            connectionOperationRunning.value = false
        }
    }
}
