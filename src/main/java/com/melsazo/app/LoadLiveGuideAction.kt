/*
 * Asks the presenter for the current live guide state and writes it into the Compose state holder,
 * replacing the previous value.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState

internal class LoadLiveGuideAction(
    private val guidePresenter: LiveGuidePresenter,
    private val guideScreen: MutableState<LiveGuideUiState>,
) {
    suspend operator fun invoke() {
        guideScreen.value = guidePresenter.now()
    }
}
