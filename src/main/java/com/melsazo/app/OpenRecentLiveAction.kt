/*
 * No-argument click action that hands its stored recent live item to onOpenRecentLive when
 * invoked.
 */
package com.melsazo.app

import com.melsazo.app.shared.presentation.home.HomeRecentLiveItem

internal class OpenRecentLiveAction(
    private val callbacks: ForgeCinematicHomeCallbacks,
    private val item: HomeRecentLiveItem
) : () -> Unit {
    override fun invoke() {
        callbacks.onOpenRecentLive(item)
    }
}
