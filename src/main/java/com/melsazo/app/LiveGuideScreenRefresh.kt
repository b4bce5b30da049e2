/*
 * Pulls the presenter's current guide state into a Compose state holder.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState

private suspend fun refreshLiveGuideScreen(
    presenter: LiveGuidePresenter,
    guideScreen: MutableState<LiveGuideUiState>,
) {
    // Writing value makes Compose readers of guideScreen recompose.
    guideScreen.value = presenter.now()
}
