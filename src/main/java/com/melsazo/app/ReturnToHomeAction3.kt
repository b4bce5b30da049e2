/*
 * Function object with no arguments that forwards its captured scope, home presenter, visibility
 * flag, generation counter, job slot and raw home state to returnToHome on each invocation.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class ReturnToHomeAction3(
    private val homeVisible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val homeGeneration: MutableIntState,
    private val homeJob: MutableState<Job?>,
    private val homePresenter: HomePresenter,
    private val rawHomeState: MutableState<HomeState>,
) : () -> Unit {
    /**
     * Nothing is computed here; every effect of invoking this object comes from returnToHome
     * acting on the shared holders.
     */
    override fun invoke() = returnToHome(
        homeVisible,
        scope,
        homeGeneration,
        homeJob,
        homePresenter,
        rawHomeState,
    )
}
