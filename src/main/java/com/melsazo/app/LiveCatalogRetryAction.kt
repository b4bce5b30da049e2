/*
 * Retries loading the live catalog as a suspend callback, clearing the cached snapshot and the
 * return-focus channel first so neither carries over into the retried screen.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState
import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen

internal class LiveCatalogRetryAction(
    private val presenter: LiveCatalogPresenter,
    private val liveCatalogSnapshot: MutableState<LiveTvCatalogSnapshot?>,
    private val liveReturnFocusChannelId: MutableState<LiveChannelId?>,
    private val liveScreen: MutableState<LiveCatalogScreen>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        liveCatalogSnapshot.value = null
        liveReturnFocusChannelId.value = null
        // Intermediate states from the retry are written as they arrive; the returned final state
        // is written after that, so it is the one left showing.
        val result = presenter.retry { liveScreen.value = it }
        liveScreen.value = result
    }
}
