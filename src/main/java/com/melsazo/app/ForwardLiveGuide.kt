/*
 * A suspending function object that asks the guide presenter for its forward state and writes the
 * result into the shared guide state; the scope argument goes unused.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import kotlinx.coroutines.CoroutineScope

private class ForwardLiveGuide(
    private val guidePresenter: LiveGuidePresenter,
    private val guideScreen: MutableState<LiveGuideUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        guideScreen.value = guidePresenter.forward()
    }
}
