/*
 * Handles a pick of a live category. It puts the screen that the catalog presenter returns for
 * that category into the live screen state. Then, in a coroutine, it tells the guide coordinator
 * which channel ids are now visible.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveCategoryId
import com.melsazo.app.shared.epg.LiveEpgCoordinator
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LiveCategorySelectionHandler(
    private val catalogPresenter: LiveCatalogPresenter,
    private val scope: CoroutineScope,
    private val liveScreenState: MutableState<LiveCatalogScreen>,
    private val epgCoordinator: LiveEpgCoordinator,
) : (LiveCategoryId) -> Unit {
    override fun invoke(categoryId: LiveCategoryId) {
        setLiveScreen(liveScreenState, catalogPresenter.selectCategory(categoryId))
        scope.launch {
            // The screen is read again from state when the coroutine runs, not taken from the
            // presenter call above.
            epgCoordinator.updateVisible(liveScreen(liveScreenState).let { screen ->
                (if (screen is LiveCatalogScreen.Loaded) {
                    // A screen that is not Loaded, or a Loaded screen with null channels, gives an
                    // empty list, so the coordinator never receives null.
                    screen.channels?.map { channel -> channel.id }
                } else {
                    null
                }).orEmpty()
            })
        }
    }
}
