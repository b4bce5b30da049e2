/*
 * Wraps closeGuide as a no-argument function object that holds the guide presenter and four
 * Compose state holders, so the close step can be passed around as a plain callback.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import kotlinx.coroutines.Job

private class GuideCloseAction(
    private val guidePresenter: LiveGuidePresenter,
    private val epgSearchActionJob: MutableState<Job?>,
    private val epgSearchOpen: MutableState<Boolean>,
    private val guideOpenJob: MutableState<Job?>,
    private val guideScreen: MutableState<LiveGuideUiState>,
) : () -> Unit {
    override fun invoke() =
        closeGuide(guidePresenter, epgSearchActionJob, epgSearchOpen, guideOpenJob, guideScreen)
}
