/*
 * Points both the live catalog and the program guide at one category, and stores each presenter's
 * result in the Compose state for its screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.LiveGuidePresenter
import com.melsazo.app.shared.epg.LiveGuideUiState
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen

private suspend fun changeLiveCategory(
    catalogPresenter: LiveCatalogPresenter,
    categoryId: LiveCategoryId,
    guidePresenter: LiveGuidePresenter,
    liveScreen: MutableState<LiveCatalogScreen>,
    guideScreen: MutableState<LiveGuideUiState>
) {
    // The catalog state is written first, so if selectCategory throws, the guide state keeps its
    // old value.
    liveScreen.value = catalogPresenter.selectCategory(categoryId)
    guideScreen.value = guidePresenter.changeCategory(categoryId)
}
