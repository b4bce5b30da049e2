/*
 * Switches the live catalog to a chosen category, then refreshes programme guide data for the
 * channels that category makes visible.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LiveCategoryEpgLaunch(
    private val catalogPresenter: LiveCatalogPresenter,
    private val categoryId: LiveCategoryId,
    private val scope: CoroutineScope,
    private val liveScreen: MutableState<LiveCatalogScreen>,
    private val epgCoordinator: LiveEpgCoordinator,
) {
    fun run() {
        liveScreen.value = catalogPresenter.selectCategory(categoryId)
        // The screen is stored first, and the launched update reads liveScreen only when it runs,
        // so it picks up the new category's channels rather than the old ones. run returns without
        // waiting for that update to finish.
        scope.launch { LiveVisibleEpgUpdate(epgCoordinator, liveScreen).run() }
    }
}
