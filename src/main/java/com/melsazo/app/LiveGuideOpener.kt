/*
 * Opens the live guide for the connection and selected category of a loaded catalog screen, and
 * stores the presenter's result as the guide state.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import kotlinx.coroutines.CoroutineScope

private class LiveGuideOpener(
    private val guidePresenter: LiveGuidePresenter,
    private val loaded: LiveCatalogScreen.Loaded,
    private val guideScrollSnapshotState: MutableState<GuideScrollSnapshot?>,
    private val guideScreenState: MutableState<LiveGuideUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clears the saved scroll snapshot before opening, so no scroll position from an earlier
        // guide applies to this one.
        guideScrollSnapshotState.value = null
        guideScreenState.value = guidePresenter.open(
            connectionId = loaded.connectionId,
            categoryId = loaded.selectedCategoryId,
        )
    }
}
