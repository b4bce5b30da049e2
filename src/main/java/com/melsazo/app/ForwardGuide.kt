/*
 * Asks the guide presenter to move forward and stores the state it returns in the Compose guide
 * state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState

private suspend fun forwardGuide(
    guidePresenter: LiveGuidePresenter,
    guideScreen: MutableState<LiveGuideUiState>
) {
    guideScreen.value = guidePresenter.forward()
}
