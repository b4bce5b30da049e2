/*
 * Records which live channel has focus and publishes the screen the presenter returns.
 */
package com.melsazo.app

import androidx.compose.runtime.MutableState

import com.melsazo.app.shared.catalog.live.LiveChannelId
import com.melsazo.app.shared.presentation.live.LiveCatalogPresenter
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen

internal class LiveChannelFocus(
    private val catalogPresenter: LiveCatalogPresenter,
    private val liveScreen: MutableState<LiveCatalogScreen>,
) : (LiveChannelId) -> Unit {
    override operator fun invoke(channelId: LiveChannelId) {
        // Storing the returned screen in liveScreen is what lets observers of that state see the
        // focus change.
        liveScreen.value = catalogPresenter.rememberFocusedChannel(channelId)
    }
}
