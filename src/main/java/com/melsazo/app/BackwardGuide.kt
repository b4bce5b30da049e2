/*
 * Steps the live guide backward through its presenter and publishes the returned guide state to
 * Compose.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState

private suspend fun backwardGuide(
    guidePresenter: LiveGuidePresenter,
    guideScreenState: MutableState<LiveGuideUiState>,
) {
    guideScreenState.value = guidePresenter.backward()
}
