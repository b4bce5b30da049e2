/*
 * Steps the guide back a page: the presenter's previousPage result replaces the guide screen
 * state, so Compose readers recompose with it.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState

private suspend fun showPreviousGuidePage(
    guidePresenter: LiveGuidePresenter,
    guideScreen: MutableState<LiveGuideUiState>,
) {
    guideScreen.value = guidePresenter.previousPage()
}
