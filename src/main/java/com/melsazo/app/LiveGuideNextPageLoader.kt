/*
 * Loads the next page of the live guide by replacing the guide state with whatever the presenter's
 * nextPage returns; the scope argument goes unused.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import kotlinx.coroutines.CoroutineScope

private class LiveGuideNextPageLoader(
    private val guidePresenter: LiveGuidePresenter,
    private val guideScreenState: MutableState<LiveGuideUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        guideScreenState.value = guidePresenter.nextPage()
    }
}
