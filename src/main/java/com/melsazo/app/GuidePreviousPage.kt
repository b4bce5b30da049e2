/*
 * Steps the live guide back one page when run as a coroutine action and stores the presenter's
 * result as the shown guide state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import kotlinx.coroutines.CoroutineScope

private class GuidePreviousPage(
    private val guidePresenter: LiveGuidePresenter,
    private val guideScreen: MutableState<LiveGuideUiState?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The result is stored as is, so a null from the presenter clears the guide state.
        guideScreen.value = guidePresenter.previousPage()
    }
}
