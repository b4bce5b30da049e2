/*
 * Submits a connection form and publishes the returned screen. Only a list result goes on to
 * invalidate parental masters, reset and refresh home, and show home. The running flag is cleared
 * however the call ends.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.presentation.connection.ConnectionForm
import com.melsazo.app.shared.presentation.connection.ConnectionPresenter
import com.melsazo.app.shared.presentation.connection.ConnectionScreen
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun submitConnection(
    presenter: ConnectionPresenter,
    form: ConnectionForm,
    parental: ParentalCatalogAccess,
    screenState: MutableState<ConnectionScreen>,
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
        val screen = presenter.submit(form)
        screenState.value = screen
        if (screen is ConnectionScreen.List) {
            // When the form has no id, no parental masters are invalidated.
            form.id?.let(parental::invalidateMasters)
            // Both home states are reset before the refresh starts, so neither keeps content from
            // before the submit.
            projectedHomeState.value = HomeState.Loading
            rawHomeState.value = HomeState.Loading
            scope.refreshHome(
                homeGeneration,
                homeJob,
                homePresenter,
                rawHomeState,
            )
            homeVisible.value = true
        }
    } finally {
        // Runs on success, exception or cancellation, so the flag never stays set after this call.
        connectionOperationRunning.value = false
    }
}
