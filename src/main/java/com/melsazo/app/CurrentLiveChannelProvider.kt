/*
 * Reports which live channel is playing so EPG code can ask for it as a plain function. It returns
 * null unless the player's connection equals the loaded catalog's connection and parental access
 * lets that channel be shown. The check runs again on every invocation, so it reflects playback at
 * call time.
 */
package com.melsazo.app

import com.melsazo.app.shared.parental.ParentalCatalogAccess
import com.melsazo.app.shared.parental.ParentalContentRef
import com.melsazo.app.shared.preferences.category.CategoryCatalog
import com.melsazo.app.shared.presentation.live.LiveCatalogScreen
import com.melsazo.app.shared.presentation.playback.PlaybackPresenter

import com.melsazo.app.shared.catalog.live.LiveChannelId

internal class CurrentLiveChannelProvider(
    private val playbackPresenter: PlaybackPresenter,
    private val next: LiveCatalogScreen,
    private val parental: ParentalCatalogAccess,
) : () -> LiveChannelId? {
    override fun invoke(): LiveChannelId? = checkedChannelId()

    // The playing channel only counts when it comes from the shown connection and parental rules allow it.
    private fun checkedChannelId(): LiveChannelId? {
        val channelId = playbackPresenter.currentChannelId()?.takeIf { channelId ->
            val sourceMatches =
                playbackPresenter.currentConnectionId() == (next as LiveCatalogScreen.Loaded).connectionId
            // Because && short-circuits, parental rules are consulted only for channels from the
            // matching connection.
            sourceMatches &&
                parental.canPresent(
                    next.connectionId,
                    ParentalContentRef(
                        CategoryCatalog.Live,
                        channelId.value,
                    ),
                )
        }
        return channelId
    }
}
