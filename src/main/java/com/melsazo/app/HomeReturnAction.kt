/*
 * Builds a no-argument callback that returns to the home view. It captures the visibility flag and
 * the home refresh state, so the UI can trigger the return by calling it.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private fun homeReturnAction(
    homeVisible: MutableState<Boolean>,
    scope: CoroutineScope,
    homeGeneration: MutableIntState,
    homeJob: MutableState<Job?>,
    homePresenter: HomePresenter,
    rawHomeState: MutableState<HomeState?>,
): () -> Unit = {
    returnToHome(homeVisible, scope, homeGeneration, homeJob, homePresenter, rawHomeState)
}
