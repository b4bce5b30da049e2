/*
 * Loads home state from the presenter without forcing the overview to refresh.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.home.HomePresenter
import com.melsazo.app.shared.presentation.home.HomeState

import kotlinx.coroutines.CoroutineScope

internal class RefreshHomeLoader(
    private val homePresenter: HomePresenter,
) : suspend (CoroutineScope) -> HomeState {
    override suspend fun invoke(scope: CoroutineScope): HomeState = homePresenter.load(forceOverviewRefresh = false)
}
