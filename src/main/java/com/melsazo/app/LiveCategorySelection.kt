/*
 * Handles a live category pick as a one-argument callback. The catalog screen state is updated
 * synchronously, and then the guide state is changed in a coroutine. Both screens are shared
 * MutableState holders, so the catalog reflects the new selection before the suspending guide
 * change finishes.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LiveCategorySelection(
    private val catalogPresenter: LiveCatalogPresenter,
    private val scope: CoroutineScope,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val guidePresenter: LiveGuidePresenter,
    private val guideScreen: MutableState<LiveGuideUiState>,
) : (LiveCategoryId) -> Unit {
    override fun invoke(categoryId: LiveCategoryId) {
        selectCategory(categoryId)
    }

    fun selectCategory(categoryId: LiveCategoryId) {
        // A selection applies only once the catalog is Loaded. In any other screen state the call
        // is ignored, and the guide is left untouched.
        val current = liveScreen.value as? LiveCatalogScreen.Loaded ?: return
        // Reselecting the current category does nothing.
        if (current.selectedCategoryId == categoryId) return
        val selected = catalogPresenter.selectCategory(categoryId)
        liveScreen.value = selected
        scope.launch { guideScreen.value = guidePresenter.changeCategory(categoryId) }
    }
}
