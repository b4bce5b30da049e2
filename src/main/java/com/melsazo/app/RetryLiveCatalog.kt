/*
 * Retries loading the live catalog after resetting the stored catalog snapshot and the channel to
 * refocus on return.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen

private suspend fun retryLiveCatalog(
    catalogPresenter: LiveCatalogPresenter,
    liveCatalogSnapshotState: MutableState<LiveTvCatalogSnapshot?>,
    liveReturnFocusChannelIdState: MutableState<LiveChannelId?>,
    liveScreenState: MutableState<LiveCatalogScreen>,
) {
    // Clear both local live baselines before retrying.
    liveCatalogSnapshotState.value = null
    liveReturnFocusChannelIdState.value = null
    // The callback lets the presenter publish screens while the retry runs; the screen it finally
    // returns is written last and overrides any of them.
    liveScreenState.value =
        catalogPresenter.retry { screen -> liveScreenState.value = screen }
}
