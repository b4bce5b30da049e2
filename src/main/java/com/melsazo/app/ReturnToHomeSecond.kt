/*
 * A no-argument callback that holds the home visibility flag, coroutine scope, generation counter,
 * current job slot, presenter and home state, and hands them all to returnToHome.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

private class ReturnToHomeSecond(
    private val homeVisible: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val homeGeneration: MutableIntState,
    private val homeJob: MutableState<Job?>,
    private val homePresenter: HomePresenter,
    private val homeState: MutableState<HomeState>,
) : () -> Unit {
    /**
     * The six captured values are passed through in constructor order, and invoke returns whatever
     * returnToHome returns.
     */
    override fun invoke() = returnToHome(homeVisible, scope, homeGeneration, homeJob, homePresenter, homeState)
}
