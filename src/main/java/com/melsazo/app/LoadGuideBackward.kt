/*
 * Replaces the guide screen state with whatever the presenter's backward call returns, suspending
 * until it does.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState

private suspend fun loadGuideBackward(
    presenter: LiveGuidePresenter,
    guideScreen: MutableState<LiveGuideUiState>,
) {
    guideScreen.value = presenter.backward()
}
