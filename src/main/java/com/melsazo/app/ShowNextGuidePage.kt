/*
 * Advances the guide by asking the presenter for the next page and publishing the returned state
 * to the guide screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState

private suspend fun showNextGuidePage(
    guidePresenter: LiveGuidePresenter,
    guideScreen: MutableState<LiveGuideUiState>,
) {
    guideScreen.value = guidePresenter.nextPage()
}
